// Stand-in for the fingerprint-dialog library's callback interface, which no registry here
// serves; only the members that the app implements.
package me.aflak.libraries.a;

public interface c {

    /** The fingerprint was recognised. */
    void Y();

    /** The dialog was cancelled. */
    void Z();
}
