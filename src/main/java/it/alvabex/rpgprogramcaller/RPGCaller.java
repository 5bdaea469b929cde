package it.alvabex.rpgprogramcaller;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class RPGCaller {

	/**
	 * Default CCSID, also passed by the three-argument constructor.
	 */
	private int						ccsid	= 280;
	private AS400					sysAS;
	private ArrayList<ParamEntry>	parameters;

	/** Costruttore: Istanzia una connessione AS/400 */
	public RPGCaller(String ip, String user, String pwd) {
		this(ip, user, pwd, 280);
	}

	public RPGCaller(String ip, String user, String pwd, int ccsid) {
		try {
			this.ccsid = ccsid;
			this.sysAS = new AS400(ip, user, pwd);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			throw e;
		}

		this.parameters = new ArrayList<>();
	}

	public void addStringParameter(String name, String value, int length) {
		AS400Text type;

		// A CCSID of 0 or less builds the text type without the system or an explicit CCSID.
		if (this.ccsid > 0) {
			type = new AS400Text(length, this.ccsid, this.sysAS);
		} else {
			type = new AS400Text(length);
		}

		// The value is converted once, here, and the output length equals the input length.
		// checkLength only warns and never shortens the value.
		this.parameters.add(new RPGCaller.ParamEntry(name, type, new ProgramParameter(type.toBytes(this.checkLength(value, length)), length)));
	}

	public ArrayList<ParamEntry> getParameterList() {
		return this.parameters;
	}

	/**
	 * Returns the first entry with a matching name, so later duplicates are never read. Returns
	 * null when no entry matches.
	 */
	public String getReturnString(String name) {
		String v = null;

		for (final ParamEntry p : this.parameters) {
			if (p.name.equals(name)) {
				v = (String) p.getType().toObject(p.getParam().getOutputData());
				break;
			}
		}

		return v;
	}

	/**
	 * An index past the end gives an empty string. A negative index throws from ArrayList.get.
	 */
	public String getReturnString(int idx) {
		if (idx < this.parameters.size()) {
			final ParamEntry p = this.parameters.get(idx);
			return (String) p.getType().toObject(p.getParam().getOutputData());
		} else
			return "";
	}

	public void cleanParameters() {
		if (this.parameters != null) {
			this.parameters.clear();
		}
	}

	// metodo che è possibile impostare quale programma utilizzare
	public boolean run(String programName, String library) throws Exception {

		final ProgramCall pgm = new ProgramCall(this.sysAS);

		// A blank library falls back to the %LIBL% library list.
		final String programPath = QSYSObjectPathName.toPath(StringUtils.defaultIfBlank(library, "%LIBL%"), programName, "PGM");
		pgm.setProgram(programPath, this.getParamList());

		if (!pgm.run()) {
			final AS400Message[] messageList = pgm.getMessageList();

			final StringBuffer err = new StringBuffer();
			for (int i = 0; i < messageList.length; ++i) {
				err.append(messageList[i].toString()).append("\n");
			}
			System.err.print(err);

			return false;
		} else
			return true;
	}

	// metodo che è possibile impostare quale programma utilizzare
	public ProgramParameter[] runWithResult(String programName, String library) throws Exception {

		final ProgramCall pgm = new ProgramCall(this.sysAS);

		final String programPath = QSYSObjectPathName.toPath(StringUtils.defaultIfBlank(library, "%LIBL%"), programName, "PGM");
		pgm.setProgram(programPath, this.getParamList());

		// Returns null when the program reports failure, after printing the host's messages, and
		// otherwise the parameters holding the output data.
		if (!pgm.run()) {
			final AS400Message[] messageList = pgm.getMessageList();

			final StringBuffer err = new StringBuffer();
			for (int i = 0; i < messageList.length; ++i) {
				err.append(messageList[i].toString()).append("\n");
			}
			System.err.print(err);

			return null;
		} else
			return pgm.getParameterList();
	}

	/**
	 * Metodo pubblico di chiusura connessione.
	 */
	public void close() {
		if (this.sysAS != null) {
			this.sysAS.disconnectAllServices();
		}
	}

	/**
	 * Keeps insertion order, which is the positional order the program receives.
	 */
	private ProgramParameter[] getParamList() {

		final ProgramParameter[] paramList = new ProgramParameter[this.parameters.size()];

		for (int i = 0; i < paramList.length; i++) {
			paramList[i] = this.parameters.get(i).getParam();
		}

		return paramList;
	}

	/**
	 * Controlla la lunghezza del valore e segnala se supera maxLength caratteri
	 *
	 * @param value
	 *            valore da controllare
	 * @param maxLength
	 *            lunghezza massima
	 * @return il valore invariato
	 */
	private String checkLength(String value, int maxLength) {

		// se c'è un errore il chiamante deve gestire xché c'è qualcosa che non va
		if (StringUtils.isBlank(value) && maxLength == 0)
			return value;

		// A null value with a nonzero maxLength throws NullPointerException here.
		if (value.length() > maxLength) {
			System.err.println("Dato troppo lungo per Programma AS: valore=" + value + "; maxLength=" + maxLength);
		}

		return value;
	}

	/**
	 * Metodo di dereferenziazione della memory
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (this.parameters != null) {
				this.parameters.clear();
			}
			this.parameters = null;

			if (this.sysAS != null) {
				this.sysAS.disconnectAllServices();
			}
			this.sysAS = null;
		} finally {
			super.finalize();
		}
	}

	/**
	 * Pairs a name with the text type used both to encode the input and to decode the output read
	 * after the call.
	 */
	class ParamEntry {
		private String				name;
		private AS400DataType		type;
		private ProgramParameter	param;

		public ParamEntry() {}

		public ParamEntry(String name, AS400DataType type, ProgramParameter param) {
			this.name = name;
			this.type = type;
			this.param = param;
		}

		/**
		 * Ritorna la proprietà name
		 *
		 * @return name
		 */
		public String getName() {
			return this.name;
		}

		/**
		 * Imposta il valore della proprietà name
		 *
		 * @param name
		 *            nuovo valore per name
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Ritorna la proprietà type
		 *
		 * @return type
		 */
		public AS400DataType getType() {
			return this.type;
		}

		/**
		 * Imposta il valore della proprietà type
		 *
		 * @param type
		 *            nuovo valore per type
		 */
		public void setType(AS400DataType type) {
			this.type = type;
		}

		/**
		 * Ritorna la proprietà param
		 *
		 * @return param
		 */
		public ProgramParameter getParam() {
			return this.param;
		}

		/**
		 * Imposta il valore della proprietà param
		 *
		 * @param param
		 *            nuovo valore per param
		 */
		public void setParam(ProgramParameter param) {
			this.param = param;
		}

		/**
		 * Metodo di dereferenziazione della memory
		 */
		@Override
		protected void finalize() throws Throwable {
			try {
				this.name = null;
				this.type = null;
				this.param = null;
			} finally {
				super.finalize();
			}
		}

	}
}
