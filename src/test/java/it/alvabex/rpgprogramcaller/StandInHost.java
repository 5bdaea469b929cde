package it.alvabex.rpgprogramcaller;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the stand-in IBM i host of stubs/ once for each test class that extends it. It knows the
 * program MYPGM.
 */
public abstract class StandInHost {
	private static Process host;

	@BeforeClass
	public static void startHost() throws Exception {
		host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/IbmiHost.java", "MYPGM").redirectErrorStream(true).start();
		// Waits for the line printed once the host listens.
		new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.destroy();
		host.waitFor();
	}
}
