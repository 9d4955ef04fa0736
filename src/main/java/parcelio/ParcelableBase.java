package parcelio;

import app.parcel.BaseParcelable;

/** The same base as app.parcel.BaseParcelable, under the name the parcelio users take. */
public abstract class ParcelableBase extends BaseParcelable {
}
