// Stand-in for the platform (absent here): marks a member as deprecated for scripts.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ScriptDeprecated {
}
