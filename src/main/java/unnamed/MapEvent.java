package unnamed;

/**
 * A story event: active is its stage (0 and 3 leave the actors alone), and each cell {actor id, map
 * id, state} gives an actor of a map the state it takes while the event applies.
 */
public final class MapEvent {

    public byte active;
    public short[][] cells;
}
