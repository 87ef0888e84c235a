package animation.keyframe;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape outline: its vertices in order and whether the outline is closed.
 */
public class ShapeData {

    private final List<PointF> vertices = new ArrayList<>();
    private boolean closed;

    public List<PointF> getVertices() {
        return vertices;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
