// Stands in for Robolectric's shadow of android.app.Activity where it lacks embedded activities
// (LocalActivityManager): Robolectric answers getParent() from its own field, null unless a test sets
// it, while the platform answers the parent that attach() was given.
package appstart;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity)ReflectionHelpers.getField(real, "mParent");
	}
}
