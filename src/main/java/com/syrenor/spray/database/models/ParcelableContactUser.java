/*
 * Carries a contact's id, name, photo path, phone numbers and send flag across Android Parcels.
 * Instances are built either from a ContactUser or by reading a Parcel back. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, and the platform rebuilds instances
 * through CREATOR.
 */
package com.syrenor.spray.database.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrenor.spray.realm.models.ContactUser;

import java.util.ArrayList;
import java.util.List;

public class ParcelableContactUser implements Parcelable {

  private String id;
  private String name;
  private String photoPath;
  private ArrayList<String> phoneNumbers;
  private boolean send;


  public ParcelableContactUser(ContactUser contactUser) {
    this.id = contactUser.getId();
    this.name = contactUser.getName();
    this.photoPath = contactUser.getPhotoPath();
    this.phoneNumbers = contactUser.getPhoneNumbers();
    this.send = contactUser.isSend();
  }

  /**
   * Returns null rather than an empty list when the input is null or empty. Otherwise it holds one
   * wrapper per contact, in input order.
   */
  public static ArrayList<ParcelableContactUser> getParcelableContactUserList(List<ContactUser>
                                                                                      contactUserList) {
    ArrayList<ParcelableContactUser> parcelableContactUserList = null;
    if(contactUserList != null && contactUserList.size() != 0) {
      parcelableContactUserList = new ArrayList<>();
      for(ContactUser contactUser : contactUserList) {
        parcelableContactUserList.add(new ParcelableContactUser(contactUser));
      }
    }
    return parcelableContactUserList;
  }

  /**
   * The reads must mirror writeToParcel field for field; reordering either side would shift every
   * later value.
   */
  protected ParcelableContactUser(Parcel in) {
    id = in.readString();
    name = in.readString();
    photoPath = in.readString();
    phoneNumbers = in.createStringArrayList();
    // send travels as a single byte, 1 for true and 0 for false, and any nonzero byte reads back
    // as true.
    send = in.readByte() != 0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(name);
    dest.writeString(photoPath);
    dest.writeStringList(phoneNumbers);
    dest.writeByte((byte) (send ? 1 : 0));
  }

  public static final Creator<ParcelableContactUser> CREATOR = new Creator<ParcelableContactUser>() {
    @Override
    public ParcelableContactUser createFromParcel(Parcel in) {
      return new ParcelableContactUser(in);
    }

    @Override
    public ParcelableContactUser[] newArray(int size) {
      return new ParcelableContactUser[size];
    }
  };

  public String getName() {
    return name;
  }

  public ArrayList<String> getPhoneNumbers() {
    return phoneNumbers;
  }
}
