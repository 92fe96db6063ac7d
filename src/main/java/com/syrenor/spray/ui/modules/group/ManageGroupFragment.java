/*
 * Shows one group chat, either creating it from picked users and a typed name or viewing an
 * existing room to add members or rename it. The host sets viewMode and roomId before the view
 * exists. onViewCreated then lays out the views for that mode, and onResume loads the current
 * user, the room and its members. The top bar's right button drives a flow that depends on the
 * mode. In create mode it opens the picker, whose result arrives in setUsers and switches to view
 * mode. Saving then either creates a chat and opens ChatActivity, or sends the changed name and
 * members and closes. addedUserList, usersBelongsToRoom and contactUsersList are shared by the row
 * rendering and the save paths.
 */
package com.syrenor.spray.ui.modules.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.business.sync.ChatSync;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.business.sync.UserSync;
import com.syrenor.spray.database.models.ParcelableContactUser;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.sqlite.daos.ChatDao;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.chat.ChatActivity;
import com.syrenor.spray.ui.modules.friends.SelectableUser;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.CustomEditText;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.UserListView;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarListener;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class ManageGroupFragment extends ObservableFragment implements View.OnClickListener {
    @Inject
    protected CurrentUser currentUser;
    
    @InjectView(R.id.widget_top_bar)
    private CustomTopBarView topBarView;
    @InjectView(R.id.group_avatar)
    private AvatarView groupAvatarView;
    @InjectView(R.id.group_name_text_view)
    private CustomTextView groupNameTextView;
    @InjectView(R.id.group_name_edit_text)
    private CustomEditText groupNameEditText;
    @InjectView(R.id.group_edit_text_view)
    private CustomTextView groupEditTextView;
    @InjectView(R.id.leave_group_text_view)
    private CustomTextView leaveGroupTextView;
    @InjectView(R.id.bottom_view_holder)
    private LinearLayout bottomViewHolder;
    @InjectView(R.id.manage_group_users_holder)
    private LinearLayout manageGroupUsersHolder;

    /**
     * Stays null until onResume loads the room. saveGroupSettings treats null as "create a new
     * chat" rather than "update".
     */
    private Chat currentRoom;
    /**
     * Filled asynchronously in onResume, and read for the creator check and when a chat is
     * created.
     */
    private User currentUserValue;

    /**
     * Modes are 1 create, 2 view and 3 edit name, as setViews handles them. It stays 0 until the
     * host sets it.
     */
    private int viewMode;
    /**
     * Users picked in this session that have not been saved yet. setUsers replaces the list, and
     * updateCurrentRoom merges it into the room's members.
     */
    private List<User> addedUserList;
    /**
     * The room's members as loaded in onResume. It stays null for a new group.
     */
    private List<User> usersBelongsToRoom;
    /**
     * Picked contacts (SelectableUser type 2). They are drawn after the users and passed to
     * ChatActivity when a new chat is created.
     */
    private List<ContactUser> contactUsersList;
    /**
     * 0 means there is no existing room, and onResume loads a room only for a positive id.
     */
    private long roomId;


    @Inject
    private ChatSync chatSync;
    @Inject
    private ChatDao chatDao;
    @Inject
    private UserSync userSync;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_group, container, false);
        // This button is not an injected field, so its listener is attached here on the inflated
        // view.
        view.findViewById(R.id.go_to_manage_group_users).setOnClickListener(this);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Starts empty so that later reads find an empty list rather than null before setUsers
        // runs.
        addedUserList = new ArrayList<>();

        topBarView.setCustomTopBarListener(new CustomTopBarListener() {
            public void onLeftButtonClick(CustomButton customButton) {
                getActivity().finish();
            }

            public void onRightButtonClick(CustomButton customButton) {
                // Mode 1 opens the picker and copies the typed name into the text view. Mode 2
                // saves. Mode 3 commits the typed name and returns to view mode.
                switch (viewMode) {
                    case 1:
                        openGroupUsersList();
                        setGroupName();
                        break;
                    case 2:
                        saveGroupSettings();
                        break;
                    case 3:
                        setGroupName();
                        changeViewMode(2);
                        break;
                }
            }
        });

        groupAvatarView.setImage(R.drawable.img_default);


        groupNameEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                // The button stays enabled only while the name has non-whitespace text, so "  "
                // keeps it disabled. setViews(1) also disables it at the start.
                topBarView.getRightButton().setEnabled(!s.toString().trim().isEmpty());
            }
        });


        groupEditTextView.setOnClickListener(this);
        leaveGroupTextView.setOnClickListener(this);
        // With viewMode 0 the host never chose a mode, so the views keep their layout defaults.
        if (viewMode > 0) {
            setViews(viewMode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        currentUser.get().subscribe(new SafeAction(object -> currentUserValue = (User) object));
        if (roomId > 0) {
            // The picker button stays disabled until the members load, so the picker receives the
            // room's member list. It is re-enabled in the inner callback.
            getActivity().findViewById(R.id.go_to_manage_group_users).setEnabled(false);
            bindToLifecycle(chatDao.loadChat(roomId)).subscribe(new OnNextSubscriber<Chat>() {
                @Override
                public void next(final Chat chat) {
                    currentRoom = chat;
                    // The rename link appears only outside create mode, and only when the room's
                    // creator equals the current user.
                    if (viewMode != 1) {
                        if (currentRoom.getCreator() != null && currentRoom.getCreator().equals(currentUserValue)) {
                            groupEditTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    // These checks are needed because the load can finish after the view or
                    // activity is gone.
                    if (groupNameTextView != null &&
                            getActivity() != null && !getActivity().isFinishing() &&
                            chat.getChatName() != null) {
                        groupNameTextView.setText(chat.getChatName());
                    }

                    bindToLifecycle(userSync.loadPeopleInRange(chat, 1000)).subscribe(new OnNextSubscriber<List<User>>() {
                        @Override
                        public void next(List<User> userParses) {
                            usersBelongsToRoom = userParses;
                            if (manageGroupUsersHolder != null) {
                                // Rows are redrawn in a fixed order: newly added users, then
                                // existing members, then contacts. Without removeAllViews each
                                // resume would append duplicate rows.
                                manageGroupUsersHolder.removeAllViews();
                                addUsersToList(addedUserList);
                                addUsersToList(usersBelongsToRoom);
                                addContactUsersToList();
                            }
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().findViewById(R.id.go_to_manage_group_users).setEnabled(true);
                                // A room with no name shows its creator's display name instead.
                                if (chat.getChatName() == null &&
                                        groupNameTextView != null &&
                                        chat.getCreator() != null) {
                                    groupNameTextView.setText(chat.getCreator().getDisplayName());
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    // 1 = create, 2 = view, 3 = edit name
    private void setViews(int viewMode) {
        // Mode 3 changes only the button text and swaps the name field for the text, so the other
        // views keep their mode 2 state. Mode 2 never touches groupEditTextView, whose visibility
        // onResume sets for the creator.
        switch (viewMode) {
            case 1:
                groupNameTextView.setVisibility(View.GONE);
                leaveGroupTextView.setVisibility(View.GONE);
                groupEditTextView.setVisibility(View.GONE);
                bottomViewHolder.setVisibility(View.GONE);
                groupNameEditText.setVisibility(View.VISIBLE);
                topBarView.getRightButton().setText(R.string.create_button);
                topBarView.getRightButton().setEnabled(false);
                break;
            case 2:
                groupNameTextView.setVisibility(View.VISIBLE);
                leaveGroupTextView.setVisibility(View.VISIBLE);
                bottomViewHolder.setVisibility(View.VISIBLE);
                groupNameEditText.setVisibility(View.GONE);
                topBarView.getRightButton().setText(R.string.save_button);
                break;
            case 3:
                topBarView.getRightButton().setText(R.string.done_button);
                groupNameEditText.setVisibility(View.VISIBLE);
                groupNameTextView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_edit_text_view:
                changeViewMode(3);
                break;
            case R.id.leave_group_text_view:
                if (currentRoom == null) {
                    getActivity().finish();
                }
                break;
            case R.id.go_to_manage_group_users:
                openGroupUsersList();
                break;
        }
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    private void saveGroupSettings() {
        // A null room means nothing was loaded, so a new chat is built from the picked users.
        if (currentRoom == null) {
            createNewRoom();
        } else {
            updateCurrentRoom();
        }
    }

    private void createNewRoom() {
        String chatPrivateName;
        // In mode 3 the edit text holds the latest name. Otherwise the text view holds it, as
        // setGroupName copied it there.
        if (viewMode == 3) {
            chatPrivateName = groupNameEditText.getText().toString();
        } else {
            chatPrivateName = groupNameTextView.getText().toString();
        }

        bindToLifecycle(chatSync.createChatForUsers(addedUserList, currentUserValue, chatPrivateName)).subscribe(new OnNextSubscriber<Long>() {
            @Override
            public void next(Long chatId) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Picked contacts travel to ChatActivity as parcelable extras. This screen
                    // finishes after starting the chat, so back from the chat does not return
                    // here.
                    if (contactUsersList != null && contactUsersList.size() > 0) {
                        openChatWithContactUsers(contactUsersList, chatId);
                    } else {
                        openChat(chatId);
                    }
                    getActivity().finish();
                }
            }
        });
    }

    private void openChat(long chatId) {
        openChatWithContactUsers(null, chatId);
    }

    private void openChatWithContactUsers(List<ContactUser> contactUserList, long chatId) {
        // A negative id, or a missing or finishing activity, is only logged and starts nothing.
        if (chatId >= 0 && getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("roomId", chatId);
            if (contactUserList != null && contactUserList.size() > 0) {
                intent.putParcelableArrayListExtra("ParcelableContactUser", ParcelableContactUser.getParcelableContactUserList(contactUserList));
            }
            startActivity(intent);
        } else {
            Log.e("SPRAY", "cannot open chat: room or activity is null");
        }
    }

    private void updateCurrentRoom() {
        String chatPrivateName;
        if (viewMode == 3) {
            chatPrivateName = groupNameEditText.getText().toString();
        } else {
            chatPrivateName = groupNameTextView.getText().toString();
        }

        // A rename counts when the room's name differs. With a null room name, it counts when a
        // non-blank name was typed.
        boolean nameChanged = currentRoom.getChatName() == null ?
                !groupNameEditText.getText().toString().trim().isEmpty() :
                !currentRoom.getChatName().equals(chatPrivateName);
        if (nameChanged) {
            currentRoom.setChatName(chatPrivateName);
        }

        // Any picked user counts as a change, even one who is already a member. Merging skips
        // duplicates, so room [A, B] plus picked [B, C] gives [A, B, C]. The loaded member list
        // itself grows in place.
        boolean usersChanged = addedUserList != null && addedUserList.size() > 0;
        if (usersChanged) {
            for (User userToAdd : addedUserList) {
                if (!usersBelongsToRoom.contains(userToAdd)) {
                    usersBelongsToRoom.add(userToAdd);
                }
            }
        }

        if (nameChanged || usersChanged) {
            // Parts that did not change are sent as null. The screen closes only on success, and
            // an error leaves it open.
            bindToLifecycle(chatSync.updateChatProperties(currentRoom, nameChanged ? chatPrivateName : null, usersChanged ? usersBelongsToRoom : null))
                    .subscribe(new OnNextSubscriber<Void>() {
                        @Override
                        public void next(Void nothing) {
                            closeActivity();
                        }

                        @Override
                        public void error(Throwable throwable) {
                            super.error(throwable);
                        }
                    });
        } else {
            // Nothing changed, so nothing is sent and the screen just closes.
            closeActivity();
        }
    }

    private void closeActivity() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    private void setGroupName() {
        // A blank or whitespace-only entry leaves the text view's current name unchanged.
        String chatPrivateName = groupNameEditText.getText().toString().trim();
        if (!chatPrivateName.isEmpty()) {
            groupNameTextView.setText(chatPrivateName);
        }
    }

    private void openGroupUsersList() {
        ((GroupActivity) getActivity()).openGroupUsersList(usersBelongsToRoom, addedUserList);
    }

    /**
     * Only stores the mode. Views update later through changeViewMode or onViewCreated, so the
     * host can call this before the view exists.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    private void changeViewMode(int viewMode) {
        setViewMode(viewMode);
        setViews(viewMode);
    }

    private void addUsersToList(List<User> userParses) {
        // A null list, such as the members before loading, adds no rows.
        if (userParses != null && manageGroupUsersHolder != null) {
            for (User userParse : userParses) {
                UserListView userListView = new UserListView(getActivity());
                userListView.setUserData(userParse);
                manageGroupUsersHolder.addView(userListView);
            }
        }
    }

    private void addContactUsersToList() {
        if (contactUsersList != null && contactUsersList.size() > 0) {
            for (ContactUser contactUser : contactUsersList) {
                UserListView userListView = new UserListView(getActivity());
                userListView.setUserData(contactUser);
                manageGroupUsersHolder.addView(userListView);
            }
        }
    }


    public void setUsers(List<SelectableUser> users) {
        // An empty or null selection returns to create mode. Otherwise the screen switches to view
        // mode and the picks are split by type.
        if (users != null && users.size() > 0) {
            changeViewMode(2);
            List<User> userParses = new ArrayList<>();
            List<ContactUser> contactUsers = new ArrayList<>();
            for (SelectableUser user : users) {
                // type 2 marks a contact user
                if (user.getType() == 2) {
                    contactUsers.add(user.getContactUser());
                } else {
                    userParses.add(user.getUser());
                }
            }
            setAddedUserList(userParses);
            setContactUsersList(contactUsers);
        } else {
            changeViewMode(1);
        }
    }

    private void setAddedUserList(List<User> users) {
        this.addedUserList = users;
        // Redraws the new users and then the members. setUsers then calls setContactUsersList,
        // which appends the contact rows, keeping the same order onResume uses.
        manageGroupUsersHolder.removeAllViews();
        addUsersToList(addedUserList);
        addUsersToList(usersBelongsToRoom);
    }

    private void setContactUsersList(List<ContactUser> users) {
        this.contactUsersList = users;
        addContactUsersToList();
    }

}
