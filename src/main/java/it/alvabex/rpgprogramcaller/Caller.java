/*
 * Command-line entry point that runs a program on an IBM i host through RPGCaller and prints its
 * output parameters as one JSON object. Arguments give host, user, password, library and program;
 * an optional sixth argument is Base64 text of newline-separated name|value|length entries, added
 * as string parameters in order. After a successful run, each parameter's output becomes a
 * property and is concatenated into rawOutput. Errors go to standard error, and the connection is
 * closed once created.
 */
package it.alvabex.rpgprogramcaller;

import com.google.gson.JsonObject;

import java.util.Base64;

public class Caller {
	private static final int	MANDATORY_PARAMETERS_LENGTH	= 5;

	public static void main(String[] args) {
		if (args.length < MANDATORY_PARAMETERS_LENGTH) {
			System.err.println("Specificare i parametri: host, utente, password, libreria, nome programma. Specificare eventuali parametri aggiungendo il base64 di: NOMEPARAM|VALORE|LUNGHEZZA es. BUYER|1234|4");
		} else {
			final String host = args[0];
			final String user = args[1];
			final String password = args[2];
			final String library = args[3];
			final String program = args[4];
			final boolean hasAdditionalParameters = args.length > MANDATORY_PARAMETERS_LENGTH;
			RPGCaller rpgProgramCaller = null;

			try {
				rpgProgramCaller = new RPGCaller(host, user, password);

				if (hasAdditionalParameters) {
					final byte[] decodedBytes = Base64.getDecoder().decode(args[MANDATORY_PARAMETERS_LENGTH]);
					final String decodedString = new String(decodedBytes);
					final String[] params = decodedString.split("\n");

					for (int i = 0; i < params.length; i++) {
						// The pipe is escaped because split takes a regex, so BUYER|1234|4 yields
						// name BUYER, value 1234, length 4.
						final String[] param = params[i].split("\\|");
						final String name = param[0];
						final String value = param[1];
						final int length = Integer.parseInt(param[2]);

						rpgProgramCaller.addStringParameter(name, value, length);
					}
				}

				if (rpgProgramCaller.runWithResult(program, library) == null) {
					throw new Exception("Esecuzione del programma " + program + " non riuscita");
				}

				final JsonObject response = new JsonObject();
				String rawOutput = "";

				for (final RPGCaller.ParamEntry parameter : rpgProgramCaller.getParameterList()) {
					// Lookup is by name, so duplicate names all read the first entry's output.
					final String parameterValue = rpgProgramCaller.getReturnString(parameter.getName());

					rawOutput += parameterValue;
					response.addProperty(parameter.getName(), parameterValue);
				}

				response.addProperty("rawOutput", rawOutput);
				System.out.println(response.toString());

			} catch (final Exception e) {
				System.err.println("ERROR: " + e);
			} finally {
				if (rpgProgramCaller != null) {
					rpgProgramCaller.close();
				}
			}
		}
	}
}
