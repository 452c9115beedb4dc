package org.telratro.sdk;

/**
 * An activity whose resumes and pauses WazzApplication counts in the session, by this name.
 */
public interface WazzTrackedActivity {

    public String getActivityName();

}
