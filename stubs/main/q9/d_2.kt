// Stand-in for the face-detection library's detector. No served package finds faces on the JVM,
// so it reports the faces that the frame carries; once closed, each frame gets a failed task.
package q9

import j8.i_2

class d_2(val options: e_2) {
    private var closed = false

    fun m(frame: o9.a_2): i_2 =
        if (closed) i_2(null, IllegalStateException("The detector is closed")) else i_2(frame.faces)

    fun close() {
        closed = true
    }
}
