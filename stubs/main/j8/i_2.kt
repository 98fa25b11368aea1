// Stand-in for the task library's task, complete when made: a result or an error.
package j8

class i_2(val result: Any?, val exception: Exception? = null)
