package tw.com.synerix.uguard;

/**
 * The new-style event list that EventListActivity can host. It is the old-style list under this
 * name: mDevice, _Client and _Tunnel are EventFragmentOld's statics.
 */
public class EventFragment extends EventFragmentOld {
}
