package com.facebook;

/** Stand-in for the Facebook SDK's session states (see Session): the two the stand-in session takes. */
public enum SessionState {
    OPENED,
    CLOSED
}
