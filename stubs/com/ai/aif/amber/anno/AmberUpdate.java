// Stand-in for the Amber configuration centre's annotation (Amber can't be had): the file a listener takes.
package com.ai.aif.amber.anno;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AmberUpdate {

	String value();
}
