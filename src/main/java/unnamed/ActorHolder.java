/*
 * Gets and binds the ScriptTrack an object holds.
 */
package unnamed;

public interface ActorHolder {
    ScriptTrack getTrack();

    void bindTrack(ScriptTrack track);
}
