package com.dorlezo.transplantbuddy.event_bus;

/**
 * Posted by AccountManager.clearLogin once the session is gone.
 */
public class LogoutEvent {
}
