/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.tuya.sdk.user;

public class UserStub {
}
