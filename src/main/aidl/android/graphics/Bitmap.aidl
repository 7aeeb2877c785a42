// Declares the framework parcelable android.graphics.Bitmap for the aidl tool (the SDK gives it in framework.aidl).
package android.graphics;

parcelable Bitmap;
