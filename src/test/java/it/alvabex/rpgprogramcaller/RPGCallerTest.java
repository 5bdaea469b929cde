/*
 * Exercises RPGCaller directly against the host started by the superclass, which returns MYPGM's
 * parameters unchanged and refuses any other program. A fresh caller is opened before each test
 * and closed after it. Parameters are added first, then run or runWithResult calls the program,
 * and getReturnString reads the results.
 */
package it.alvabex.rpgprogramcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RPGCallerTest extends StandInHost {
	private RPGCaller caller;

	@Before
	public void connect() {
		caller = new RPGCaller("localhost", "QUSER", "SEGRETA");
	}

	@After
	public void close() {
		caller.close();
	}

	@Test
	public void runWithResultGivesParametersOrNull() throws Exception {
		caller.addStringParameter("CODICE", "42", 4);
		assertEquals(1, caller.runWithResult("MYPGM", "MYLIB").length);
		// An unknown program yields null here, and run reports the same case as false.
		assertNull(caller.runWithResult("ASSENTE", "MYLIB"));
	}

	@Test
	public void runTellsWhetherTheProgramRan() throws Exception {
		caller.addStringParameter("CODICE", "42", 4);
		assertTrue(caller.run("MYPGM", "MYLIB"));
		assertFalse(caller.run("ASSENTE", "MYLIB"));
	}

	@Test
	public void getReturnStringByNameAndIndex() throws Exception {
		caller.addStringParameter("CODICE", "42", 4);
		caller.addStringParameter("CODICE", "99", 3);
		caller.runWithResult("MYPGM", "MYLIB");
		// Names may repeat: lookup by name gives the first CODICE, index 1 gives the second, an
		// index past both gives an empty string and an absent name gives null.
		assertEquals("42  ", caller.getReturnString("CODICE"));
		assertEquals("99 ", caller.getReturnString(1));
		assertEquals("", caller.getReturnString(2));
		assertNull(caller.getReturnString("CLIENTE"));
	}

	@Test
	public void cleanParametersBeforeSecondCall() throws Exception {
		caller.addStringParameter("CODICE", "42", 4);
		caller.runWithResult("MYPGM", "MYLIB");
		// Without this, the second call would carry both parameters; the size of 1 below checks
		// that the list was emptied.
		caller.cleanParameters();
		caller.addStringParameter("CLIENTE", "Rossi", 6);
		caller.runWithResult("MYPGM", "MYLIB");
		assertEquals(1, caller.getParameterList().size());
		assertEquals("Rossi ", caller.getReturnString(0));
	}

	@Test
	public void ccsidZeroUsesPlainText() throws Exception {
		// It is closed first because @After closes only the caller held in the field.
		caller.close();
		caller = new RPGCaller("localhost", "QUSER", "SEGRETA", 0);
		caller.addStringParameter("CLIENTE", "Città", 8);
		caller.runWithResult("MYPGM", "MYLIB");
		assertEquals("Città   ", caller.getReturnString("CLIENTE"));
	}
}
