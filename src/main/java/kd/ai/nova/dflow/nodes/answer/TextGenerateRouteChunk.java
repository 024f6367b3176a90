/*
 * A route chunk of literal template text.
 */
package kd.ai.nova.dflow.nodes.answer;

public class TextGenerateRouteChunk extends GenerateRouteChunk {

    private final String text;

    public TextGenerateRouteChunk(String text) {
        super(ChunkType.TEXT);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
