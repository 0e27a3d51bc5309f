/**
 * Makes Error Prone flag calls in this package whose return values are ignored.
 */
@CheckReturnValue
package net.brivarix.libs.gson.annotations;

import com.google.errorprone.annotations.CheckReturnValue;
