package app.model;

/**
 * Context of an injection, passed through to the injectors unread.
 */
public class ContextInfo {
}
