/*
 * Lists the current user's blocked users and lets a long press on a row unblock that user after a
 * confirmation dialog. onCreate caches the current user from a subscription. onViewCreated builds
 * an adapter whose comparator keeps a header first, a footer last and users sorted by display
 * name. Each onResume reloads the blocked list, cancelling the previous query subscription first.
 * A long press maps the pressed row to a User, asks for confirmation, calls the unblock sync and
 * shows an information dialog when that call emits.
 */
package com.syrenor.spray.ui.modules.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.business.sync.BlockedUserSync;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.Footer;
import com.syrenor.spray.ui.widget.header.Header;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.Comparator;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class SettingsBlockedFragment extends ObservableFragment implements View.OnLongClickListener {
    private RecyclerView recyclerView;
    private RecyclingListAdapter adapter = null;
    @Inject
    private BlockedContactsFooter blockedContactsFooter;
    @Inject
    private BlockedContactsLayout blockedContactsLayout;
    @Inject
    private BlockedUserSync blockedUserSync;
    @Inject
    private CurrentUser currentUserSubject;
    /**
     * Filled asynchronously in onCreate and null until the subject emits; both loading and
     * unblocking read it.
     */
    private User currentUserValue;
    /**
     * Kept so that the next resume can cancel the previous blocked-users query before starting
     * another.
     */
    private Subscription querySubscription;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsProvider.sendScreen(AnalyticsConstants.SCREEN_SETTINGS_BLOCKED_USERS);
        // Each emission overwrites the cached value, and the cast assumes every emitted value is a
        // User.
        currentUserSubject.get().subscribe(new SafeAction(new Action1() {
            @Override
            public void call(final Object o) {
                currentUserValue = (User) o;
            }
        }));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blocked_user_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.blocked_user_settings_list);
        // Header first, footer last, users in between sorted by display name
        adapter = new RecyclingListAdapter(new Comparator() {
            @Override
            public int compare(final Object lhs, final Object rhs) {
                int result = -1;
                // Header is tested before Footer, so comparing a Header with a Footer gives -1
                // when the Header is lhs and 1 when it is rhs, which keeps the Header ahead either
                // way.
                if (lhs instanceof Header) {
                    result = -1;
                } else if (rhs instanceof Header) {
                    result = 1;
                } else if (lhs instanceof Footer) {
                    result = 1;
                } else if (rhs instanceof Footer) {
                    result = -1;
                } else {
                    // Only reached when neither side is a Header or Footer, so any other element
                    // type throws ClassCastException here.
                    final User contact1 = (User) lhs;
                    final User contact2 = (User) rhs;
                    // String.compareTo is case-sensitive: "Zoe" sorts before "adam" because
                    // uppercase letters have lower UTF-16 values.
                    result = Utils.getDisplayNameForUser(contact1, getActivity())
                            .compareTo(Utils.getDisplayNameForUser(contact2, getActivity()));
                }

                return result;
            }
        }, blockedContactsLayout, blockedContactsFooter);
        // Long presses on rows come back to onLongClick in this fragment.
        adapter.setLongClickListener(this);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list refreshes whenever the screen returns.
        loadData();
    }

    private void loadData() {
        // If the current user has not arrived yet, nothing is queried and the list stays as it is
        // until a later resume.
        if (currentUserValue != null) {
            if (querySubscription != null) {
                querySubscription.unsubscribe();
            }
            querySubscription = bindToLifecycle(blockedUserSync.loadAllBlockedUsers(currentUserValue)).subscribe(new OnNextSubscriber<List<User>>() {
                @Override
                public void next(List<User> users) {
                    // The users replace the adapter's contents, and then the header and footer are
                    // added after them.
                    adapter.setAllElements(users);
                    adapter.add(new Header());
                    adapter.add(new Footer());
                }
            });
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        showConfirmation(v);
        // Returning false reports the long press as not consumed.
        return false;
    }

    private void showConfirmation(final View v) {
        // Guards against a long press arriving before onViewCreated has built the list and
        // adapter.
        if (recyclerView == null || adapter == null) {
            return;
        }
        final int itemPosition = recyclerView.getChildPosition(v);
        // The cast assumes the pressed row holds a User, and the null check below covers positions
        // for which the adapter returns no item.
        final User blockedUser = (User)adapter.getItemOnPosition(itemPosition);
        if (blockedUser != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Runs only when the user confirms, and the information dialog appears only
                    // after unBlockUser emits.
                    bindToLifecycle(blockedUserSync.unBlockUser(blockedUser, currentUserValue)).subscribe(new OnNextSubscriber<Void>() {
                        @Override
                        public void next(Void aVoid) {
                            showInformationDialog();
                        }
                    });
                }
            };
            // Skips the dialog when there is no activity or the activity is finishing, because the
            // builder needs a live activity.
            if (getActivity() != null && !getActivity().isFinishing()) {
                final Dialog dialog = getConfirmationDialog(runnable, Utils.getDisplayNameForUser(blockedUser, getActivity()));
                dialog.show();
            }
        }
    }

    /**
     * Builds the dialog but does not show it. Yes runs the runnable and then dismisses the dialog.
     * No only dismisses it.
     */
    private Dialog getConfirmationDialog(final Runnable runnable, final String username) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The title resource is a format string, and the user's display name fills its
        // placeholder.
        builder.setTitle(String.format(getString(R.string.un_block_contact_title_param), username))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (runnable != null) {
                            runnable.run();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    private void showInformationDialog() {
        // Checked again because this runs after the unblock call returns, when the activity may
        // already be gone.
        if (getActivity() != null && !getActivity().isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.un_blocked_message_info))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }
}
