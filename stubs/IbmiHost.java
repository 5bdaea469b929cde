/*
 * Stand-in for an IBM i host, not a real one: it plays the port mapper and the sign-on and remote
 * command servers on TCP port 449, for any user and password. A call to a program named on the
 * command line answers with its parameters as they came; any other program answers rc 0x0500.
 * Start: java stubs/IbmiHost.java PROGRAM...
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class IbmiHost {
	private static final int	PORT	= 449;
	private static List<String>	programs;

	public static void main(String[] args) throws Exception {
		programs = Arrays.asList(args);
		try (ServerSocket server = new ServerSocket(PORT)) {
			System.out.println("IbmiHost in ascolto sulla porta " + PORT);
			while (true) {
				final Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	private static void serve(Socket socket) {
		try (Socket s = socket) {
			final DataInputStream in = new DataInputStream(s.getInputStream());
			final OutputStream out = s.getOutputStream();
			final int first = in.read();
			if (first > 0) {
				// Port mapper: a service name, answered with this same port for every service.
				in.read(new byte[64]);
				out.write(ByteBuffer.allocate(5).put((byte) '+').putInt(PORT).array());
				return;
			}
			int length = first;
			while (length >= 0) {
				final byte[] request = new byte[(length << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort()];
				in.readFully(request, 4, request.length - 4);
				final byte[] reply = reply(ByteBuffer.wrap(request));
				if (reply != null) {
					out.write(reply);
				}
				length = in.read();
			}
		} catch (Exception e) {
			// The client closed the connection.
		}
	}

	private static byte[] reply(ByteBuffer request) throws Exception {
		final ByteBuffer r = ByteBuffer.allocate(request.capacity() + 64);
		r.put(request.array(), 0, 20);
		switch (request.getShort(18)) {
			case 0x7003:
				r.putShort(18, (short) 0xF003).putInt(0).putInt(10).putShort((short) 0x1101).putInt(0x00070500);
				r.putInt(8).putShort((short) 0x1102).putShort((short) 10).putInt(14).putShort((short) 0x1103).putLong(1);
				break;
			case 0x7004:
				r.putShort(18, (short) 0xF004).putInt(0).putInt(10).putShort((short) 0x1114).putInt(37);
				break;
			case 0x7001:
				r.putShort(18, (short) 0xF001).putInt(0).putLong(2);
				break;
			case 0x7002:
				final byte[] job = "000001/QUSER/QZRCSRVS".getBytes("Cp037");
				r.putShort(18, (short) 0xF002).putInt(0).putInt(10 + job.length).putShort((short) 0x111F).putInt(37).put(job);
				break;
			case 0x1001:
				r.putShort(18, (short) 0x8001).putShort((short) 0).putInt(37).putInt(2924).putInt(0).putShort((short) 0);
				break;
			case 0x1003:
				r.putShort(18, (short) 0x8003);
				final String program = new String(request.array(), 20, 10, "Cp037").trim();
				if (programs.contains(program)) {
					// The program leaves its parameters as they came.
					r.putInt(0).put(request.array(), 43, request.capacity() - 43);
				} else {
					r.putShort((short) 0x0500).putShort((short) 0);
				}
				break;
			default:
				return null;
		}
		return Arrays.copyOf(r.array(), r.putInt(0, r.position()).position());
	}
}
