/*
 * Wraps a Career so it can pass through an Android Parcel, using the Parceler runtime interfaces.
 * write and read handle the same fields in the same order, so a change to one must be matched in
 * the other. Both sides track instances by identity hash code: the writer emits the hash first and
 * skips the body of an instance already written, and the reader returns the instance it already
 * built for that hash.
 */
package com.ralrilia.poliplanner.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Career$$Parcelable
implements Parcelable, ParcelWrapper<com.ralrilia.poliplanner.pojo.Career>
{
  private com.ralrilia.poliplanner.pojo.Career career$$0;
  /**
   * Android finds this static field by name to rebuild the wrapper from a parcel.
   */
  public static final Creator$$0 CREATOR = new Creator$$0();

  public Career$$Parcelable(com.ralrilia.poliplanner.pojo.Career career$$2)
  {
    career$$0 = career$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel, final int flags)
  {
    write(career$$0, parcel, flags, new HashSet<Integer>());
  }

  /**
   * Layout: identity hash, then -1 for null, or 1 followed by mId, mCode, mCurriculum, semesters,
   * mName and mChecked.
   */
  public static void write(com.ralrilia.poliplanner.pojo.Career instance, Parcel parcel, final int flags, final Set<Integer> identityHashCodeCache)
  {
    final int parcelDataCheck = System.identityHashCode(instance);
    parcel.writeInt(parcelDataCheck);
    if (!identityHashCodeCache.contains(parcelDataCheck)) {
      identityHashCodeCache.add(parcelDataCheck);
      if (instance == null)
        parcel.writeInt(-1);
      else {
        parcel.writeInt(1);
        parcel.writeInt(instance.mId);
        parcel.writeString(instance.mCode);
        // The curriculum goes through Java serialization, so Curriculum and every object it holds
        // must be Serializable.
        parcel.writeSerializable(instance.mCurriculum);
        parcel.writeInt(instance.semesters);
        parcel.writeString(instance.mName);
        parcel.writeInt(instance.mChecked ? 1 : 0);
      }
    }
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public com.ralrilia.poliplanner.pojo.Career getParcel()
  {
    return career$$0;
  }

  public static com.ralrilia.poliplanner.pojo.Career read(Parcel parcel, final Map<Integer, Object> identityHashCodeCache)
  {
    final int parcelDataCheck = parcel.readInt();
    com.ralrilia.poliplanner.pojo.Career scratchInstance = null;
    if (identityHashCodeCache.containsKey(parcelDataCheck)) {
      scratchInstance = (com.ralrilia.poliplanner.pojo.Career) identityHashCodeCache.get(parcelDataCheck);
      // A cached null means the instance is still being read, unless the hash is 0, which is what
      // System.identityHashCode gives for null.
      if (scratchInstance != null || parcelDataCheck == 0) return scratchInstance;
      throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
    }
    if (parcel.readInt() == -1) {
      identityHashCodeCache.put(parcelDataCheck, null);
      return null;
    }
    // The null placeholder marks this hash as in progress before construction, so a nested
    // reference back to it is caught by the check above.
    identityHashCodeCache.put(parcelDataCheck, null);
    com.ralrilia.poliplanner.pojo.Career instance = new com.ralrilia.poliplanner.pojo.Career();
    identityHashCodeCache.put(parcelDataCheck, instance);
    // Fields are read back in exactly the order write emitted them.
    instance.mId = parcel.readInt();
    instance.mCode = parcel.readString();
    instance.mCurriculum = (com.ralrilia.poliplanner.pojo.Career.Curriculum) parcel.readSerializable();
    instance.semesters = parcel.readInt();
    instance.mName = parcel.readString();
    instance.mChecked = parcel.readInt() == 1;
    return instance;
  }

  public static final class Creator$$0
  implements Parcelable.Creator<Career$$Parcelable>
  {
    @Override
    public Career$$Parcelable createFromParcel(Parcel parcel)
    {
      // Each top-level read starts with an empty cache, so identity sharing only holds within one
      // parcel.
      return new Career$$Parcelable(read(parcel, new HashMap<Integer, Object>()));
    }

    @Override
    public Career$$Parcelable[] newArray(int size)
    {
      return new Career$$Parcelable[size];
    }
  }
}
