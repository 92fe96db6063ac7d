/*
 * Converts between the Interest model and ParseInterest in both directions. toLoadedModel copies
 * the interest's fields and wraps each distinct user in a UserInterest that links back to the
 * interest; toPartiallyDownloaded keeps only the server id. createFrom builds a pointer by server
 * id and adds the descriptive fields only for fully downloaded models.
 * transformToSelectableInterest pairs a loaded interest with a plain list of its users in a
 * SelectableInterest.
 */
package com.syrenor.spray.api.parse.transformers;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.api.parse.ParseInterest;
import com.syrenor.spray.sqlite.HasManyList;
import com.syrenor.spray.sqlite.models.Interest;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.sqlite.models.UserInterest;
import com.syrenor.spray.ui.widget.group.interests.SelectableInterest;

import java.util.List;

public class InterestTransformer extends Transformer<Interest, ParseInterest> {

    @Override
    public Interest toLoadedModel(ParseInterest parseObject) {
        Interest interest = new Interest();
        handleSyncedModelFields(parseObject, interest);
        interest.setFacebookPageId(parseObject.getFacebookPageId());
        interest.setType(parseObject.getType());
        interest.setCategory(parseObject.getCategory());
        interest.setName(parseObject.getName());
        // Duplicates are removed by equals before each user is converted and paired with this
        // interest in a UserInterest.
        HasManyList<UserInterest> userInterests = Stream.of(parseObject.getUsers())
                .distinct()
                .map(new UserTransformer()::toModel)
                .map(u -> {
                    UserInterest  userInterest = new UserInterest();
                    userInterest.setUser(u);
                    userInterest.setInterest(interest);
                    return userInterest;
                })
                .collect(HasManyList.collector());
        interest.setUsersInterest(userInterests);
        return interest;
    }

    @Override
    public Interest toPartiallyDownloaded(ParseInterest parseObject) {
        Interest interest = new Interest();
        interest.setServerId(parseObject.getObjectId());
        return interest;
    }

    public ParseInterest createFrom(Interest interest) {
        // Created as a pointer by server id, so a partially downloaded model yields a bare
        // reference.
        ParseInterest parseInterest = (ParseInterest) ParseInterest.createWithoutData("Interest", interest.getServerId());

        if (!interest.isPartiallyDownloaded()) {
            // Each field is put only when non-null, so missing values are not written onto the
            // object.
            if (interest.getCategory() != null) {
                parseInterest.setCategory(interest.getCategory());
            }
            if(interest.getName() != null) {
                parseInterest.setName(interest.getName());
            }
            if (interest.getType() != null) {
                parseInterest.setType(interest.getType());
            }
            if(interest.getFacebookPageId() != null) {
                parseInterest.setFacebookPageId(interest.getFacebookPageId());
            }
        }

        return parseInterest;
    }

    public SelectableInterest transformToSelectableInterest(ParseInterest parseInterest){
        // Users are converted twice: once inside toLoadedModel for the UserInterest links, and
        // again here for the plain list, which skips distinct and so keeps repeats.
        Interest interest = toLoadedModel(parseInterest);
        SelectableInterest selectableInterest = new SelectableInterest(interest);
        List<User> users = Stream.of(parseInterest.getUsers())
                .map(u -> {
                    // A new UserTransformer is made for each user here, while the method reference
                    // in toLoadedModel reuses one instance.
                    UserTransformer ut = new UserTransformer();
                    return ut.toModel(u);
                }).collect(Collectors.toList());
        selectableInterest.setUsers(users);
        return selectableInterest;
    }
}
