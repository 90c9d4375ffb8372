/*
 * listFiles returns this type; it adds no members to SambaResponse.
 */
package dev.selviren.remote.samba;

public class SambaListResponse extends SambaResponse {
}
