/*
 * Four socket choices, each secure or insecure, two of them on channel 1.
 */
package app.bluetooth.spp;

/** The kinds of RFCOMM socket a connect attempt can use, in the plan ConnectTask works through. */
public enum SocketKind {
  SECURE,
  INSECURE,
  CHANNEL_1_SECURE,
  CHANNEL_1_INSECURE
}
