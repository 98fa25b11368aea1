// Stand-in for the face-detection library's entry point, which makes a detector from options.
package q9

object c_2 {
    fun a(options: e_2) = d_2(options)
}
