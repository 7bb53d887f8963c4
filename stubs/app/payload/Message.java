// Stand-in for firebase-messaging's client event message that app.payload.Payload wraps (no served version matches); it carries no fields of its own.
package app.payload;

public final class Message {
}
