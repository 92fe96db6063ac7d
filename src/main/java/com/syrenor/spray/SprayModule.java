/*
 * Root Guice module that wires the app's shared state as Rx subjects and registers the injectable
 * layouts and helpers. configure installs RoboMissingBindings and then turns off just-in-time
 * bindings, so every injected type needs a binding in some installed module, such as ParseModule,
 * RealmModule or BusinessModule. Most subjects are bound with toInstance, so all injection points
 * that share a type and annotation use the same stream. A BehaviorSubject hands a new subscriber
 * its latest value, while a PublishSubject only delivers items pushed after subscribing. The
 * Application is needed only for the foreground tracker and the starting network state.
 */
package com.syrenor.spray;

import android.app.Application;

import com.syrenor.spray.api.parse.ParseModule;
import com.syrenor.spray.business.BusinessModule;
import com.syrenor.spray.realm.RealmModule;
import com.syrenor.spray.realm.models.FriendRequest;
import com.syrenor.spray.realm.models.PeopleAround;
import com.syrenor.spray.realm.models.SelectedPeopleAround;
import com.syrenor.spray.ui.dialogs.AreaCodeLayout;
import com.syrenor.spray.ui.dialogs.ContactsToChooseLayout;
import com.syrenor.spray.ui.dialogs.PhoneNumberLayout;
import com.syrenor.spray.ui.dialogs.PhraseLayout;
import com.syrenor.spray.ui.modules.chat.ChatLayout;
import com.syrenor.spray.ui.modules.chat.ImageLayout;
import com.syrenor.spray.ui.modules.comment.CommentLayout;
import com.syrenor.spray.ui.modules.detailviews.RoomLayout;
import com.syrenor.spray.ui.modules.detailviews.SprayCommentLayout;
import com.syrenor.spray.ui.modules.detailviews.SprayLayout;
import com.syrenor.spray.ui.modules.detailviews.UserSprayLayout;
import com.syrenor.spray.ui.modules.friends.AlphabeticLayout;
import com.syrenor.spray.ui.modules.friends.FriendLayout;
import com.syrenor.spray.ui.modules.friends.UserGroupHeaderLayout;
import com.syrenor.spray.ui.modules.invite.InvitePersonLayout;
import com.syrenor.spray.ui.modules.maintabs.TabType;
import com.syrenor.spray.ui.modules.maintabs.contacts.ContactsLayout;
import com.syrenor.spray.ui.modules.maintabs.contacts.FriendsLayout;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayBoxHeaderLayout;
import com.syrenor.spray.ui.modules.settings.BlockedContactsFooter;
import com.syrenor.spray.ui.modules.settings.BlockedContactsLayout;
import com.syrenor.spray.ui.modules.user.profileheader.CurrentUserProfileHeaderLayout;
import com.syrenor.spray.ui.modules.user.profileheader.UserProfileHeaderLayout;
import com.syrenor.spray.ui.modules.userjoined.UserJoinedLayout;
import com.syrenor.spray.ui.widget.ContactsShown;
import com.syrenor.spray.ui.widget.SelectedTab;
import com.syrenor.spray.ui.widget.TopSheetView;
import com.syrenor.spray.ui.widget.group.interests.InterestLayout;
import com.syrenor.spray.ui.widget.group.interests.SelectedInterests;
import com.syrenor.spray.ui.widget.group.userslist.UserLayout;
import com.syrenor.spray.ui.widget.header.HeaderLayout;
import com.syrenor.spray.ui.widget.peoplejoinedview.PeopleJoined;
import com.syrenor.spray.ui.widget.radars.RadarView;
import com.syrenor.spray.ui.widget.radars.SprayRadarHeaderLayout;
import com.syrenor.spray.util.AnalyticsProvider;
import com.syrenor.spray.util.FontManager;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;

import java.util.Locale;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class SprayModule extends AbstractModule {
    /**
     * Used only while configure runs, to get the Foreground object and to read network
     * availability once.
     */
    private Application application;

    @Inject
    public SprayModule(Application application) {
        this.application = application;
    }

    @Override
    protected void configure() {
        // Without these bindings, the RoboGuice classes would fail to inject once just-in-time
        // bindings are turned off on the next line.
        install(new RoboMissingBindings());
        // Applies to the whole injector, including the installed modules, which is why the
        // concrete layouts and helpers below each need a bare bind call.
        binder().requireExplicitBindings();
        // Each Boolean flag comes from its provider once and is then cached as a singleton, so
        // later changes in the underlying condition are not seen.
        bind(Boolean.class)
                .annotatedWith(IsProductionData.class)
                .toProvider(IsProductionDataProvider.class)
                .in(Singleton.class);

        bind(Boolean.class)
                .annotatedWith(IsSmsAvailable.class)
                .toProvider(IsSmsAvailableProvider.class)
                .in(Singleton.class);

        bind(Boolean.class)
                .annotatedWith(IsCrashlyticsAvailable.class)
                .toProvider(IsCrashlyticsAvailableProvider.class)
                .in(Singleton.class);

        // Period in milliseconds for RefreshTriggerProvider: 1000L gives one tick per second.
        bind(Long.class)
                .annotatedWith(RefreshInterval.class)
                .toInstance(1000L);

        // Singleton scope makes every consumer share the single Observable<Boolean> that the
        // provider builds.
        bind(new TypeLiteral<Observable<Boolean>>() {
        })
                .annotatedWith(IsForeground.class)
                .toProvider(IsForegroundProvider.class)
                .in(Singleton.class);

        // Foreground.get runs once, when the module is configured, and every injection receives
        // that same object.
        bind(Foreground.class)
                .toInstance(Foreground.get(application));

        install(new ParseModule());
        install(new RealmModule());
        install(new BusinessModule());

        // Seeded with the connectivity state at configuration time; after that it changes only
        // when something calls onNext on this shared subject.
        bind(new TypeLiteral<BehaviorSubject<Boolean>>() {
        })
                .annotatedWith(IsNetworkAvailable.class)
                .toInstance(BehaviorSubject.create(ConnectivityReceiver.isNetworkAvailable(application)));

        // Unscoped, so each injection gets a fresh interval Observable from the provider, and each
        // subscription counts from 0 on its own.
        bind(new TypeLiteral<Observable<Long>>() {
        })
                .annotatedWith(RefreshTrigger.class)
                .toProvider(RefreshTriggerProvider.class);

        // A subscriber sees false until some code pushes true.
        bind(new TypeLiteral<BehaviorSubject<Boolean>>() {
        })
                .annotatedWith(RoomListShown.class)
                .toInstance(BehaviorSubject.create(false));

        // Created with no default value, so subscribers receive nothing until the first String is
        // pushed.
        bind(new TypeLiteral<BehaviorSubject<String>>() {
        })
                .annotatedWith(RoomShown.class)
                .toInstance(BehaviorSubject.create());

        bind(new TypeLiteral<BehaviorSubject<Boolean>>() {
        })
                .annotatedWith(ContactsShown.class)
                .toInstance(BehaviorSubject.create(false));

        // Void items only signal that something happened, and a subscriber that joins late misses
        // whatever was pushed before.
        bind(new TypeLiteral<PublishSubject<Void>>() {
        })
                .annotatedWith(FriendRequestUpdates.class)
                .toInstance(PublishSubject.create());

        bind(new TypeLiteral<PublishSubject<Long>>() {
        })
                .annotatedWith(NewMessageUpdate.class)
                .toInstance(PublishSubject.create());

        // Starts on TabType.SPRAY_BOX, so every tab observer gets that value as soon as it
        // subscribes.
        bind(new TypeLiteral<BehaviorSubject<TabType>>() {
        })
                .annotatedWith(SelectedTab.class)
                .toInstance(BehaviorSubject.create(TabType.SPRAY_BOX));

        // Accepted and declined requests share the type PublishSubject<FriendRequest>; without the
        // two separate annotations Guice would reject the duplicate binding.
        bind(new TypeLiteral<PublishSubject<FriendRequest>>() {
        })
                .annotatedWith(AcceptedFriendRequests.class)
                .toInstance(PublishSubject.create());

        bind(new TypeLiteral<PublishSubject<FriendRequest>>() {
        })
                .annotatedWith(DeclinedFriendRequests.class)
                .toInstance(PublishSubject.create());


        // Starts at TopSheetView.Action.INITIALIZED, so observers always get a value at once.
        bind(new TypeLiteral<BehaviorSubject<TopSheetView.Action>>() {
        })
                .annotatedWith(TopSheetViewVisibility.class)
                .toInstance(BehaviorSubject.create(TopSheetView.Action.INITIALIZED));

        // Unlike the other subjects, this one comes from an unscoped provider, so each injection
        // point gets its own BehaviorSubject, and values pushed into one are not seen by the
        // others.
        bind(new TypeLiteral<BehaviorSubject<Boolean>>() {
        })
                .annotatedWith(ImperialUnits.class)
                .toProvider(() -> {
                    // The default locale is read when the subject is provided, not at
                    // configuration time; a default whose country has no three-letter code makes
                    // getISO3Country throw MissingResourceException.
                    boolean usesImperialUnits = Locale.getDefault().getISO3Country().equalsIgnoreCase(Locale.US.getISO3Country());
                    return BehaviorSubject.create(usesImperialUnits);
                });

        // Seeded with RadarViewState(1, true) so radar observers get a state as soon as they
        // subscribe.
        bind(new TypeLiteral<BehaviorSubject<RadarView.RadarViewState>>() {
        })
                .annotatedWith(SprayBoxRadarViewVisibility.class)
                .toInstance(BehaviorSubject.create(new RadarView.RadarViewState(1, true)));

        // Starts at 0 for observers of full-screen radar visibility.
        bind(new TypeLiteral<BehaviorSubject<Integer>>() {
        })
                .annotatedWith(FullScreenRadarVisibility.class)
                .toInstance(BehaviorSubject.create(0));

        // The only unannotated BehaviorSubject<PeopleAround> in this module; the cast types the
        // null default, so every subscriber first receives null and must handle it.
        bind(new TypeLiteral<BehaviorSubject<PeopleAround>>() {
        })
                .toInstance(BehaviorSubject.create((PeopleAround) null));

        // Seeded with SelectedPeopleAround(-1, 1), so subscribers always get a value at once.
        bind(new TypeLiteral<BehaviorSubject<SelectedPeopleAround>>() {
        })
                .toInstance(BehaviorSubject.create(new SelectedPeopleAround(-1, 1)));

        // This module's only unannotated PublishSubject<String>; any other binding of that type
        // needs its own annotation to avoid a duplicate.
        bind(new TypeLiteral<PublishSubject<String>>() {
        }).toInstance(PublishSubject.create());

        bind(new TypeLiteral<PublishSubject<Integer>>() {
        })
                .annotatedWith(SprayTabLayoutOnSwipe.class)
                .toInstance(PublishSubject.create());

        // Starts at 0 until a new value is pushed.
        bind(new TypeLiteral<BehaviorSubject<Integer>>() {
        })
                .annotatedWith(LocationPermission.class)
                .toInstance(BehaviorSubject.create(0));

        bind(new TypeLiteral<BehaviorSubject<Boolean>>() {
        })
                .annotatedWith(LocationIssueViewHandler.class)
                .toInstance(BehaviorSubject.create(false));

        // Seeded with PeopleJoined(-1, null), so observers must accept a null second argument in
        // the first value.
        bind(new TypeLiteral<BehaviorSubject<PeopleJoined>>() {
        })
                .annotatedWith(PeopleJoinedHandler.class)
                .toInstance(BehaviorSubject.create(new PeopleJoined(-1, null)));

        bind(new TypeLiteral<BehaviorSubject<SelectedInterests>>() {
        })
                .annotatedWith(InterestSelectHandler.class)
                .toInstance(BehaviorSubject.create(new SelectedInterests(1)));

        // Bound bare so they can be injected while explicit bindings are required; with no scope,
        // Guice builds a new instance for each injection.
        bind(ContactsLayout.class);
        bind(AreaCodeLayout.class);
        bind(ChatLayout.class);
        bind(SprayLayout.class);
        bind(UserSprayLayout.class);
        bind(SprayCommentLayout.class);
        bind(UserLayout.class);
        bind(InterestLayout.class);
        bind(CommentLayout.class);
        bind(RoomLayout.class);
        bind(HeaderLayout.class);
        bind(SprayBoxHeaderLayout.class);
        bind(SprayRadarHeaderLayout.class);
        bind(ImageLayout.class);
        bind(PhraseLayout.class);
        bind(ContactsToChooseLayout.class);
        bind(BlockedContactsLayout.class);
        bind(FriendLayout.class);
        bind(AlphabeticLayout.class);
        bind(UserGroupHeaderLayout.class);
        bind(UserProfileHeaderLayout.class);
        bind(CurrentUserProfileHeaderLayout.class);
        bind(InvitePersonLayout.class);
        bind(PhoneNumberLayout.class);
        bind(UserJoinedLayout.class);
        bind(BlockedContactsFooter.class);
        bind(FriendsLayout.class);

        // Singleton scope gives all injection points one shared FontManager and one shared
        // AnalyticsProvider, unlike the unscoped layouts above.
        bind(FontManager.class).in(Singleton.class);
        bind(AnalyticsProvider.class).in(Singleton.class);
    }
}
