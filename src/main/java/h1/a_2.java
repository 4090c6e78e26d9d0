/*
 * Handles a chain by casting it to i1.g_2 and taking its request and its k() value. It passes both
 * to realChain.j along with streamAllocation.i(...) and streamAllocation.d().
 */
package h1;

import e1.A_2;
import e1.t_2;
import e1.v_2;
import e1.y_2;

import java.io.IOException;

public final class a_2 implements t_2 {
    public final v_2 a;
    public a_2(v_2 client) {
        this.a = client;
    }
    @Override
    public A_2 a(t_2.a_2 chain) throws IOException {
        i1.g_2 realChain = (i1.g_2) chain;
        y_2 request = realChain.e();
        g_2 streamAllocation = realChain.k();
        // True whenever request.g() is anything but exactly "GET"; the comparison is
        // case-sensitive.
        boolean doExtensiveHealthChecks = !request.g().equals("GET");
        return realChain.j(request, streamAllocation, streamAllocation.i(a, chain, doExtensiveHealthChecks),
                streamAllocation.d());
    }
}
