// Stand-in for android.support.v4.app.DialogFragment: the platform DialogFragment, shown through the support manager.
package android.support.v4.app;

@SuppressWarnings("deprecation")
public class DialogFragment extends android.app.DialogFragment {
    public void show(FragmentManager manager, String tag) {
        show(manager.platform, tag);
    }
}
