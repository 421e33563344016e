/*
 * Callback that receives an AreaCluster through onAreaClusterClicked.
 */
package app.map

import com.raltaren.android.map.AreaCluster

interface AreaClusterListener {
    fun onAreaClusterClicked(cluster: AreaCluster)
}
