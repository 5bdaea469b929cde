/*
 * Runs Caller.main against the host started by the superclass and captures what it prints,
 * checking the JSON on success, the usage text when there are too few arguments, and an ERROR line
 * on each failure. callMain redirects both standard streams. callMyProgram supplies fixed
 * connection arguments plus a Base64 parameter list for MYPGM in MYLIB.
 */
package it.alvabex.rpgprogramcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import org.junit.Test;

public class CallerTest extends StandInHost {
	/**
	 * These buffers are reset before every call, so each assertion sees only the output of the
	 * latest call.
	 */
	private final ByteArrayOutputStream	out	= new ByteArrayOutputStream();
	private final ByteArrayOutputStream	err	= new ByteArrayOutputStream();

	private void callMain(String... args) throws Exception {
		final PrintStream stdout = System.out;
		final PrintStream stderr = System.err;
		out.reset();
		err.reset();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			Caller.main(args);
		} finally {
			// The streams are restored in finally, so a main that throws does not leave later
			// tests writing into the buffers.
			System.setOut(stdout);
			System.setErr(stderr);
		}
	}

	private void callMyProgram(String parameters) throws Exception {
		// Each parameter is a name|value|length line, and the whole text is Base64-encoded as the
		// sixth argument.
		callMain("localhost", "QUSER", "SEGRETA", "MYLIB", "MYPGM", Base64.getEncoder().encodeToString(parameters.getBytes()));
	}

	@Test
	public void printsReturnedValuesAsJson() throws Exception {
		callMyProgram("CLIENTE|Città|8\nCODICE|42|4");
		// Values come back padded to their length, so 42 with length 4 gives "42  ", and rawOutput
		// joins all values in order.
		assertEquals("{\"CLIENTE\":\"Città   \",\"CODICE\":\"42  \",\"rawOutput\":\"Città   42  \"}", out.toString("UTF-8").trim());
	}

	@Test
	public void printsUsageWithFewerThanFiveArguments() throws Exception {
		callMain("localhost", "QUSER", "SEGRETA", "MYLIB");
		assertTrue(err.toString("UTF-8").startsWith("Specificare i parametri: host, utente, password, libreria, nome programma."));
	}

	@Test
	public void printsErrorInsteadOfJsonWhenTheCallFails() throws Exception {
		// This line has no length field. At 54 the value 12345 exceeds length 4, and at 58 the
		// host does not know the program; each case must leave stdout empty.
		callMyProgram("CLIENTE|Città");
		assertTrue(err.toString("UTF-8").startsWith("ERROR: "));
		assertEquals("", out.toString("UTF-8"));

		callMyProgram("CODICE|12345|4");
		assertTrue(err.toString("UTF-8").matches("(?s)Dato troppo lungo per Programma AS: valore=12345; maxLength=4\\s+ERROR: .*"));
		assertEquals("", out.toString("UTF-8"));

		callMain("localhost", "QUSER", "SEGRETA", "MYLIB", "ASSENTE");
		assertTrue(err.toString("UTF-8").startsWith("ERROR: "));
		assertEquals("", out.toString("UTF-8"));
	}
}
