package com.mirenix.picupdialer.app.network;

/**
 * The backend's answer to registration; it carries nothing.
 */
public class SuccessDTO {
}
