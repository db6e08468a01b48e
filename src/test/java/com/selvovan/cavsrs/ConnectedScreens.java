package com.selvovan.cavsrs;

import org.junit.After;
import org.junit.Before;

/** The screens' tests start with the main menu connected to the stand-in and its songs synced. */
abstract class ConnectedScreens {
	Driver driver;

	@Before
	public void setUp() throws Exception {
		driver = new Driver().connect();
	}

	@After
	public void tearDown() throws Exception {
		driver.close();
	}
}
