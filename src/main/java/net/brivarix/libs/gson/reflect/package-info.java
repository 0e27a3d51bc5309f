/**
 * Makes Error Prone flag callers that ignore this package's return values.
 */
@CheckReturnValue
package net.brivarix.libs.gson.reflect;

import com.google.errorprone.annotations.CheckReturnValue;
