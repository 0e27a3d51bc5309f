/**
 * Makes Error Prone flag calls in this package whose results go unused.
 */
@CheckReturnValue
package net.brivarix.libs.gson.stream;

import com.google.errorprone.annotations.CheckReturnValue;
