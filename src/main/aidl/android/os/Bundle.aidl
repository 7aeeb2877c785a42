// Declares the framework parcelable android.os.Bundle for the aidl tool (the SDK gives it in framework.aidl).
package android.os;

parcelable Bundle;
