/**
 * What an actor is asked to do; canUseAction takes it, and nothing is read from it.
 */
public final class Action {
}
