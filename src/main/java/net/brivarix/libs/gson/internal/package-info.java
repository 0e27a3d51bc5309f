/**
 * Makes Error Prone flag ignored return values from calls into this package.
 */
@CheckReturnValue
package net.brivarix.libs.gson.internal;

import com.google.errorprone.annotations.CheckReturnValue;
