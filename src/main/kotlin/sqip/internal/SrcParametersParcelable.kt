/*
 * Lets SecureRemoteCommerceParameters travel as an Intent extra. Only the amount is written, as
 * one Int, and CREATOR rebuilds the parameters from that Int.
 */
package sqip.internal

import android.os.Parcel
import android.os.Parcelable
import sqip.SecureRemoteCommerceParameters

internal class SrcParametersParcelable(internal val params: SecureRemoteCommerceParameters) : Parcelable {
  companion object CREATOR : Parcelable.Creator<SrcParametersParcelable> {
    override fun createFromParcel(parcel: Parcel): SrcParametersParcelable {
      return SrcParametersParcelable(parcel.readSrcParcelableParameters())
    }

    override fun newArray(size: Int): Array<SrcParametersParcelable?> {
      return arrayOfNulls(size)
    }
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Must stay in step with readSrcParcelableParameters, which reads exactly one Int back.
    dest.writeInt(params.amount)
  }

  override fun describeContents(): Int = 0
}

internal fun Parcel.readSrcParcelableParameters() = SecureRemoteCommerceParameters(readInt())
