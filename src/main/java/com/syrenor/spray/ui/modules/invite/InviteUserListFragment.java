/*
 * Shows the device's contacts that have phone numbers as an alphabetical list with one-letter
 * headers, and sends them SMS invitations through CloudCode.sendInvitationSMS. When the view is
 * created, the adapter is built and the previously saved contacts are read before the asynchronous
 * contact load is started. The loaded contacts then pass through addContactUsers, which marks each
 * one as sent if its id is among the saved contacts. A single invite goes through
 * inviteContactUser, and the invite-all menu entry goes through a confirmation dialog and then
 * sendInvitationToAll. Every send needs currentUserValue, which onResume fills in asynchronously.
 * A successful send saves each contact that was not already saved and marks it as sent.
 */
package com.syrenor.spray.ui.modules.invite;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.api.parse.CloudCode;
import com.syrenor.spray.api.parse.ParseConstants;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.realm.dao.ContactUserDao;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.dialogs.AlertDialogFragment;
import com.syrenor.spray.ui.dialogs.MultiplePhoneNumbersDialog;
import com.syrenor.spray.ui.modules.friends.UserGroupHeaderLayout;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarListener;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class InviteUserListFragment extends ObservableFragment implements AlertDialogFragment.OnAlertClickListener, MultiplePhoneNumbersDialog.OnPhoneNumberSelectedListener {

    private RecyclerView recyclerView;
    /**
     * Contacts already stored by the DAO, which isUserSaved matches by id; it is read in
     * onViewCreated and read again only if it is null.
     */
    private List<ContactUser> savedContacts;

    @InjectView(R.id.top_bar)
    private CustomTopBarView topBar;

    @Inject
    private UserGroupHeaderLayout userGroupHeaderLayout;
    @Inject
    private InvitePersonLayout invitePersonLayout;

    @Inject
    private ContactUserDao contactUserDao;
    @Inject
    private CurrentUser currentUser;

    private RecyclingListAdapter adapter = null;
    /**
     * Set asynchronously on each resume; sendInvitation reads its country code and display name,
     * so it must be set before any send.
     */
    private User currentUserValue;

    /**
     * The full list from the last load, including contacts without numbers; sendInvitationToAll
     * walks this list rather than the adapter's rows.
     */
    private List<ContactUser> contactUserList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_user_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setRecycleChildrenOnDetach(true);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps up to 20 off-screen rows bound so that short scrolls do not rebind them.
        recyclerView.setItemViewCacheSize(20);

        // The adapter and savedContacts must both exist before the asynchronous load can reach
        // addContactUsers, which fills the adapter and calls isUserSaved.
        createAdapter();
        savedContacts = contactUserDao.getSavedContactUsers();
        recyclerView.setAdapter(adapter);

        bindToLifecycle(UserUtils.loadContactUsers(getActivity())).subscribe(new SafeAction<List<ContactUser>>(
                contactUsers -> addContactUsers(contactUsers))
        );
    }

    /**
     * A null or empty list only hides the recycler. For example, "anna" and "Alex" both give the
     * header "A", and the contains check adds that header once, before the first of them.
     */
    final void addContactUsers(List<ContactUser> contactUsers) {
        if (contactUsers == null || contactUsers.size() == 0) {
            hide();
            return;
        }

        contactUserList = contactUsers;
        List<Object> resultList = new ArrayList<>();

        for (ContactUser contactUser : contactUserList) {
            // Contacts without any number are left out of the rows, though they stay in
            // contactUserList.
            if (contactUser.getPhoneNumbers().size() != 0) {
                contactUser.setSend(isUserSaved(contactUser));
                String header = contactUser.getName().substring(0, 1).toUpperCase();
                if (!resultList.contains(header)) {
                    resultList.add(header);
                }
                resultList.add(contactUser);
            }
        }

        // If every contact lacked numbers, the list is hidden; otherwise the top bar gets its menu
        // button.
        if (resultList.size() <= 0)
            hide();
        else
            showMoreButtonAndSetListener();

        adapter.addAllWithReplace(resultList);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetched again on every resume, so sends use the latest user's country code and name.
        currentUser.get()
                .subscribe(new SafeAction<User>(
                        user -> currentUserValue = user
                ));
    }

    /**
     * The menu button is set up only once there is at least one row to invite.
     */
    private void showMoreButtonAndSetListener() {
        topBar.setLeftButtonIcon(R.drawable.ic_menu_more);
        topBar.refreshButtonsState(true);
        topBar.setCustomTopBarListener(new CustomTopBarListener() {
            @Override
            public void onLeftButtonClick(CustomButton leftButton) {
                super.onLeftButtonClick(leftButton);
                showOptions(leftButton);
            }
        });
    }

    private void showOptions(View view) {
        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.getMenuInflater().inflate(R.menu.invite_list_popup,
                popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_invite_all:
                        showDialogInviteAll();
                        break;
                }
                // Returning true consumes every item click, including ids that the switch ignores.
                return true;
            }
        });
        popup.show();
    }


    private void hide() {
        recyclerView.setVisibility(View.GONE);
    }

    private void showDialogInviteAll() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setOnAlertClickListener(this);
        dialog.show(getActivity().getFragmentManager(), "");
    }

    @Override
    public void onButtonClick(int which) {
        // Only the value -1 starts the mass send. Posting with zero delay runs it on a later turn
        // of the handler's looper, after this click callback has returned.
        if (which == -1) {
            sendToAllHandler.postDelayed(sendToAllRunnable, 0);
        }
    }


    /**
     * A contact with more than one number opens the picker, and exactly one non-null number sends
     * at once. A contact with no numbers, or whose single number is null, is ignored.
     */
    public void inviteContactUser(ContactUser contactUser) {
        if (contactUser == null)
            return;

        if (contactUser.getPhoneNumbers().size() > 1) {
            openDialog(contactUser);
        } else if (contactUser.getPhoneNumbers().size() == 1) {
            if (contactUser.getPhoneNumbers().get(0) == null) {
                return;
            }
            sendInvitation(contactUser);
        }
    }

    /**
     * Only the first number of each contact is sent, normalised with the user's country code. On
     * success, every contact in the list that is not yet saved is saved, including any whose
     * numbers were skipped here.
     */
    private void sendInvitation(List<ContactUser> contactUsers, final boolean showError) {
        List<String> phoneNumbers = new ArrayList<>();
        final String countryCode = currentUserValue.getCountryCode();
        for (ContactUser contactUser : contactUsers) {
            if (contactUser.getPhoneNumbers() != null && contactUser.getPhoneNumbers().size() > 0) {
                phoneNumbers.add(Utils.preparePhoneNumber(contactUser.getPhoneNumbers().get(0), countryCode, getActivity()));
            }
        }
        bindToLifecycle(CloudCode.sendInvitationSMS(phoneNumbers, currentUserValue.getDisplayName(), getActivity()))
                .subscribe(new OnNextSubscriber<Void>() {
                    @Override
                    public void next(Void aVoid) {
                        for (ContactUser contactUser : contactUsers) {
                            if (!isUserSaved(contactUser)) {
                                saveContactUser(contactUser);
                            }
                        }
                    }

                    @Override
                    public void error(Throwable throwable) {
                        if (!showError) {
                            return;
                        }
                        int code = -1;
                        try {
                            // The error message is expected to be JSON carrying the SMS error
                            // code. A null or non-JSON message fails to parse, leaves code at -1
                            // and falls through to the generic message.
                            JSONObject messageJson = new JSONObject(throwable.getMessage() == null ? "" : throwable.getMessage());
                            code = messageJson.getInt(ParseConstants.TWILIO_ERROR_CODE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The error can arrive after the fragment is detached, and getString and
                        // getView need it to be attached.
                        if (getActivity() == null || !isAdded() || getView() == null) {
                            return;
                        }

                        String message;
                        if (code == ParseConstants.TWILIO_ERROR_INVALID_TO_PHONE_NUM
                                || code == ParseConstants.TWILIO_ERROR_NUMBER_IS_NOT_VALID) {
                            message = getString(R.string.twilio_error_not_valid);
                        } else {
                            message = getString(R.string.invite_send_error);
                        }
                        Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT).show();
                    }
                });
    }

    private void sendInvitation(ContactUser contactUser) {
        sendInvitation(Collections.singletonList(contactUser), true);
    }

    /**
     * Lets sendInvitationToAll turn off the snackbar for its many separate sends.
     */
    private void sendInvitation(ContactUser contactUser, boolean value) {
        sendInvitation(Collections.singletonList(contactUser), value);
    }

    /**
     * Created with no looper argument, so it posts to the looper of the thread that built the
     * fragment.
     */
    Handler sendToAllHandler = new Handler();
    Runnable sendToAllRunnable = () -> sendInvitationToAll();

    /**
     * Each contact not yet marked sent, with a non-null first number, is sent on its own, with
     * showError false, so these sends never show a snackbar.
     */
    final void sendInvitationToAll() {
        if (contactUserList != null && contactUserList.size() > 0) {
            for (ContactUser contactUser : contactUserList) {
                if (!contactUser.isSend() && contactUser.getPhoneNumbers() != null
                        && contactUser.getPhoneNumbers().size() > 0) {
                    if (contactUser.getPhoneNumbers().get(0) == null) {
                        continue;
                    }
                    sendInvitation(contactUser, false);
                }
            }
        }
        // This refresh happens before the asynchronous sends finish; the sent flags show later,
        // when saveContactUser refreshes again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void createAdapter() {
        // Orders letter headers and contacts alphabetically, a header before the contacts it starts
        adapter = new RecyclingListAdapter(new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                if(lhs instanceof String && rhs instanceof String) {
                    String s1 = ((String) lhs).toLowerCase();
                    String s2 = ((String) rhs).toLowerCase();
                    return s1.compareTo(s2);
                }
                // A header sorts before a contact whose name equals it ignoring case, such as a
                // contact named "A". Otherwise "b" against "Bob" compares as a shorter prefix and
                // gives a negative result, so each header precedes the names that start with its
                // letter.
                if(lhs instanceof String && rhs instanceof ContactUser) {
                    String s1 = (String) lhs;
                    ContactUser user2 = (ContactUser) rhs;
                    return s1.equalsIgnoreCase(user2.getName()) ?
                            -1 : s1.compareToIgnoreCase(user2.getName().toLowerCase());
                }
                // This mirrors the branch above, so the header stays first whichever side it is
                // on.
                if(lhs instanceof ContactUser && rhs instanceof String) {
                    ContactUser user1 = (ContactUser) lhs;
                    String s2 = (String) rhs;
                    return user1.getName().equalsIgnoreCase(s2) ?
                            1 : user1.getName().compareToIgnoreCase(s2);
                }
                if(lhs instanceof ContactUser && rhs instanceof ContactUser) {
                    ContactUser user1 = (ContactUser) lhs;
                    ContactUser user2 = (ContactUser) rhs;
                    // Different contacts with the same name are ordered by id, so they never
                    // compare as equal and both stay in the list.
                    if(user1.getName().equalsIgnoreCase(user2.getName()) && !user1.equals(user2)) {
                        return user1.getId().compareTo(user2.getId());
                    }
                    return user1.getName().compareToIgnoreCase(user2.getName());
                }
                // Only header strings and ContactUser rows are allowed in this adapter.
                throw new IllegalArgumentException("Incompatible object in alphabetical list of users");
            }
        }, invitePersonLayout, userGroupHeaderLayout);
    }

    private void openDialog(ContactUser contactUser) {
        MultiplePhoneNumbersDialog dialog = new MultiplePhoneNumbersDialog();
        dialog.setContactUser(contactUser);
        dialog.setOnPhoneNumberSelectedListener(this);
        dialog.show(getFragmentManager(), "");
    }

    @Override
    public void onPhoneNumberSelected(ContactUser contactUser, String phoneNumber) {
        // sendInvitation sends only the first number, so the chosen number is moved to the front.
        // For example, ["111","222"] with "222" picked becomes ["222","111"].
        if (!contactUser.getPhoneNumbers().get(0).equals(phoneNumber)) {
            contactUser.getPhoneNumbers().remove(phoneNumber);
            contactUser.getPhoneNumbers().add(0, phoneNumber);
        }
        sendInvitation(contactUser);
    }

    /**
     * A linear scan by id over the saved list, which is loaded from the DAO on first use if it is
     * still null.
     */
    private boolean isUserSaved(ContactUser contactUser) {
        if (savedContacts == null) {
            savedContacts = contactUserDao.getSavedContactUsers();
        }
        for (ContactUser savedUser : savedContacts) {
            if (savedUser.getId().equals(contactUser.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marking the contact as sent makes sendInvitationToAll skip it. savedContacts is not changed
     * here, so isUserSaved only sees the new entry after the list is read again.
     */
    private void saveContactUser(ContactUser contactUser) {
        contactUserDao.saveContactUser(contactUser);
        contactUser.setSend(true);
        adapter.notifyDataSetChanged();
    }
}
