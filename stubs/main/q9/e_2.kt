// Stand-in for the face-detection library's detector options and their builder a_2.
package q9

data class e_2(val classificationMode: Int, val trackingEnabled: Boolean) {
    class a_2 {
        private var classificationMode = 1
        private var trackingEnabled = false

        fun c(mode: Int) = apply { classificationMode = mode }
        fun b() = apply { trackingEnabled = true }
        fun a() = e_2(classificationMode, trackingEnabled)
    }
}
