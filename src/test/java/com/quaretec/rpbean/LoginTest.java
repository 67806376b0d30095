package com.quaretec.rpbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LoginTest {

  @Test
  public void loginWithoutServerFails() {
    RPManager manager = new RPManager();
    assertFalse(manager.login());
    assertEquals("no valid server was defined using setServerName and setServerPort", manager.getLastError());
  }
}
