package com.mirenix.picupdialer.app.constant;

/**
 * Backend address: the system property "picup.server" when set, else the backend on this machine.
 */
public class NetworkConstants {

    public static final String SERVER_URL = System.getProperty("picup.server", "http://localhost:8080");
}
