/*
 * Calls API wrappers directly through TestSupport's call and ok helpers against the test server,
 * with no screen involved. The test first builds a song by the writer and a band created by a new
 * user, then checks each wrapper's success and failure paths. Each wrapper is wrapped in a lambda
 * taking a Callback; ok yields the typed body, while code() reads the HTTP status for the 404 and
 * 401 cases. Logout comes last because later calls depend on the token it invalidates.
 */
package com.brivovio.BrivovioAndroid;

import static com.brivovio.BrivovioAndroid.BandJobsTest.newBand;
import static com.brivovio.BrivovioAndroid.TestSupport.api;
import static com.brivovio.BrivovioAndroid.TestSupport.call;
import static com.brivovio.BrivovioAndroid.TestSupport.ok;
import static com.brivovio.BrivovioAndroid.TestSupport.logIn;
import static com.brivovio.BrivovioAndroid.TestSupport.newUser;
import static com.brivovio.BrivovioAndroid.TestSupport.uniqueName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.Product;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.BandMemberResponse;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionListResponse;
import com.brivovio.BrivovioAndroid.responses.LogoutResponse;
import com.brivovio.BrivovioAndroid.responses.PublicUserDetailsResponse;
import com.brivovio.BrivovioAndroid.responses.UserDetailsResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;

/** Issue 4: the FretservAPI wrappers that no screen calls work against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FretservApiTest {

    @Before
    public void startProcess() {
        TestSupport.newProcess();
    }

    @Test
    public void wrappersNoScreenCallsWorkAgainstTheServer() throws Exception {
        InstrumentTranscription song = BandJobsTest.song(uniqueName("Tune"));
        User writer = BandJobsTest.writer();
        User alice = newUser("alice");
        Band band = newBand(alice, uniqueName("Band"));

        PublicUserDetailsResponse pub = ok(call((Callback<PublicUserDetailsResponse> cb) -> api().getPublicUserDetails(alice.getUsername(), cb)));
        assertEquals(alice.getUsername(), pub.username);
        // A freshly generated name that no account holds must give 404.
        assertEquals(404, call((Callback<PublicUserDetailsResponse> cb) -> api().getPublicUserDetails(uniqueName("nobody"), cb)).code());

        List<String> skus = new ArrayList<>();
        // Every product must have type SS; the SKUs are gathered so that both expected entries can
        // be checked in one assertion after the loop.
        for (Product p : ok(call((Callback<List<Product>> cb) -> api().getProductList(cb)))) {
            assertEquals(Product.Type.SS, p.type);
            skus.add(p.sku);
        }
        assertTrue(skus.contains("subm1_0") && skus.contains("suby1_0"));

        InstrumentTranscriptionListResponse mine = ok(call((Callback<InstrumentTranscriptionListResponse> cb) ->
                api().getMyInstrumentTranscriptions(writer.getAuthToken(), cb)));
        // The writer's list must start with the song made at the top of the test, while a user who
        // wrote nothing gets a count of 0.
        assertEquals(song.instrumentTranscriptionID, mine.getInstrumentTranscriptions().get(0).instrumentTranscriptionID);
        assertEquals(0, (int) ok(call((Callback<InstrumentTranscriptionListResponse> cb) ->
                api().getMyInstrumentTranscriptions(alice.getAuthToken(), cb))).count);

        // The band's creator is reported with admin status; a user who never joined the band gets
        // 404.
        BandMemberResponse member = ok(call((Callback<BandMemberResponse> cb) -> api().getBandMember(alice.getAuthToken(), band.bandID, alice.getUsername(), cb)));
        assertEquals(BandMember.STATUS_ADMIN, member.status);
        assertEquals(alice.getUsername(), member.user.username);
        assertEquals(404, call((Callback<BandMemberResponse> cb) -> api().getBandMember(alice.getAuthToken(), band.bandID, writer.getUsername(), cb)).code());

        // After logout the same token gets 401, and logging in again must issue a token different
        // from the old one.
        ok(call((Callback<LogoutResponse> cb) -> api().logoutUser(alice.getAuthToken(), cb)));
        assertEquals(401, call((Callback<UserDetailsResponse> cb) -> api().getUserDetails(alice.getAuthToken(), cb)).code());
        User again = logIn(alice.getUsername(), "secret123");
        assertTrue(!again.getAuthToken().equals(alice.getAuthToken()));
    }
}
