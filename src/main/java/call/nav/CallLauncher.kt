/*
 * Implements CallService by turning each request into an explicit Intent for one activity and
 * starting it from the given Context. No state is kept: each method builds a new Intent, puts
 * extras under fixed keys such as "bd", "remoteId" and "remoteName", and calls startActivity. The
 * receiving activities must read those same keys.
 */
package call.nav

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.service.api.CallService
import me.zennerel.call.activity.AnonycallDispatchActivity
import me.zennerel.call.activity.CallDispatchActivity
import me.zennerel.call.activity.CallHistoryActivity
import me.zennerel.call.activity.CallInActivity
import me.zennerel.cyrotix.activity.CyroTixActivity

class CallLauncher : CallService {

    override fun startCallActivity(context: Context, bd: Bundle, newFlags: Int) {
        val intent = Intent(context, CallInActivity::class.java)
        intent.putExtra("bd", bd)
        // A value of -1 means no extra flags; any other value is added to the Intent's existing
        // flags.
        if (newFlags != -1) {
            intent.addFlags(newFlags)
        }
        context.startActivity(intent)
    }

    override fun openCallHistory(context: Context) {
        context.startActivity(Intent(context, CallHistoryActivity::class.java))
    }

    override fun callUserNamed(context: Context, serviceUserId: Int, remoteName: String) {
        val intent = Intent(context, CallDispatchActivity::class.java)
        intent.putExtra("remoteId", serviceUserId)
        intent.putExtra("remoteName", remoteName)
        context.startActivity(intent)
    }

    override fun callUser(context: Context, serviceUserId: Int) {
        // Unlike callUserNamed, this passes only the id and opens CyroTixActivity instead of
        // CallDispatchActivity.
        val intent = Intent(context, CyroTixActivity::class.java)
        intent.putExtra("remoteId", serviceUserId)
        context.startActivity(intent)
    }

    override fun openCallPage(context: Context) {
        context.startActivity(Intent(context, AnonycallDispatchActivity::class.java))
    }
}
