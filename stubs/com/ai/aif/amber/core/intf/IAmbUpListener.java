// Stand-in for the Amber configuration centre's listener interface (Amber can't be had).
package com.ai.aif.amber.core.intf;

import java.io.InputStream;

public interface IAmbUpListener {

	void reload(InputStream inputStream);
}
