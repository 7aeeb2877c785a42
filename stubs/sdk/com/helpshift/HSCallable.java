// Stand-in for the Helpshift SDK (com.helpshift): supplies metadata for a support request.
package com.helpshift;

import java.util.HashMap;

public interface HSCallable {
	HashMap call();
}
