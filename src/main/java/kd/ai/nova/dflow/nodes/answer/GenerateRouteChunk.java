/*
 * One piece of an answer template: literal text or a variable reference.
 */
package kd.ai.nova.dflow.nodes.answer;

public abstract class GenerateRouteChunk {

    public enum ChunkType {
        VAR,
        TEXT
    }

    private final ChunkType type;

    protected GenerateRouteChunk(ChunkType type) {
        this.type = type;
    }

    public ChunkType getType() {
        return type;
    }
}
