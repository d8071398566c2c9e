package android.support.v4.preference;

/** Stand-in for the unserved support-v4 PreferenceFragment back-port: hands on to the served one. */
public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
