/*
 * createFolder, moveFile and writeFile return this type; it adds nothing.
 */
package dev.selviren.remote.samba;

public class SambaWriteResponse extends SambaResponse {
}
