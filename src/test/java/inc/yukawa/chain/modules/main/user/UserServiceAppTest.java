/*
 * End-to-end tests of the /users routes through WebTestClient, signed in with HTTP Basic as admin.
 * Bodies are written as single-quoted JSON and built by send and user. Results are checked through
 * the API with load and find, and on Kafka itself, where account decodes the latest accounts
 * record for a username. Stores fill asynchronously, so most tests wait with Awaitility before
 * asserting. State is shared across all tests, so each test uses usernames and group names that no
 * other test uses.
 */
package inc.yukawa.chain.modules.main.user;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.user.repository.GroupsRepo;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.AccountStatus;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.reactive.server.WebTestClient;

class UserServiceAppTest extends HostsTest {

  @Autowired
  private WebTestClient web;
  @Autowired
  private PasswordEncoder encoder;
  @Autowired
  private GroupsRepo groupsRepo;

  @BeforeEach
  void signIn() {
    // Rebuilds the client before each test, so every request carries Basic credentials for admin;
    // the refusal test strips them again.
    web = web.mutate().defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
  }

  @Test
  void createsUserWithAccountAndLoadsIt() {
    // Both groups are put and loadable before carol is created, so her account can take their
    // roles.
    putGroup("cread", "READ");
    putGroup("cwrite", "READ", "WRITE");
    // The response must leave out the account, even though the request sent one with a password.
    send(POST, "/users", user("carol", "'firstName':'Carol'", "'cread','cwrite'"))
        .expectStatus().isOk().expectBody().jsonPath("$.account").doesNotExist();
    // dave sets only accountNonLocked=false, and the check below expects the other two non-flags
    // to come out true and enabled to stay null.
    send(POST, "/users", "{'username':'dave','account':{'status':{'accountNonLocked':false}}}").expectStatus().isOk();
    await().until(() -> load("carol") != null);
    assertThat(load("carol").getPerson().getFirstName()).isEqualTo("Carol");
    Account carol = account("carol");
    // The stored password is encoded, so it is compared through encoder.matches rather than by
    // equality.
    assertThat(encoder.matches("pw", carol.getCredentials().getPassword())).isTrue();
    assertThat(carol.getStatus()).isEqualTo(new AccountStatus(true, true, true, true));
    // The roles are the union of READ from cread and READ, WRITE from cwrite, with READ counted
    // once.
    assertThat(carol.getRoles()).containsExactlyInAnyOrder("READ", "WRITE");
    assertThat(account("dave").getStatus()).isEqualTo(new AccountStatus(true, false, true, null));
  }

  @Test
  void createRefusesDuplicatesAndUsersWithoutName() {
    send(POST, "/users", user("erin", "'firstName':'Erin'", ""));
    await().until(() -> load("erin") != null);
    // Counts the users records so that the check after the refused duplicate proves nothing was
    // written.
    int users = records("users").size();
    // A duplicate create answers 5xx, with the username as the message.
    refused(send(POST, "/users", user("erin", "", "")), "erin");
    assertThat(records("users")).hasSize(users);
    // Without a username, the message names the field path user.username.
    refused(send(POST, "/users", "{'person':{}}"), "user.username");
    // An unknown username answers 200 with an empty body, not 404.
    web.get().uri("/users/nobody").exchange().expectStatus().isOk().expectBody().isEmpty();
  }

  @Test
  void findsByEachFilterAndSortsAllMatches() {
    // Twelve users: lastName is 'z' minus i, running from 'z' for find0 down to 'o' for find11;
    // users with even i join finders, and mobile is 777 followed by i.
    for (int i = 0; i < 12; i++) {
      send(PUT, "/users/replace", user("find" + i, "'firstName':'F" + i + "','lastName':'" + (char) ('z' - i)
          + "','companyName':'Findco','mobile':'777" + i + "'", i % 2 == 0 ? "'finders'" : ""));
    }
    String company = "'personFilter':{'companyName':'Findco'}";
    // The test waits until all twelve are searchable before it checks order.
    await().until(() -> find(company).size() == 12);
    // Sorting by last name reverses the numeric order, because find11 has 'o', the lowest, and
    // find0 has 'z'.
    assertThat(find(company + ",'orderBy':['person.lastName']")).containsExactly("find11", "find10", "find9",
        "find8", "find7", "find6", "find5", "find4", "find3", "find2", "find1", "find0");
    // isSorted compares strings, where find10 and find11 come before find2.
    assertThat(find(company + ",'orderBy':['username']")).isSorted();
    assertThat(find(company + ",'group':'finders'")).containsOnly("find0", "find2", "find4", "find6", "find8", "find10");
    assertThat(find("'username':'find3'")).containsExactly("find3");
    assertThat(find("'personFilter':{'firstName':'F4'}")).containsExactly("find4");
    // find6 has mobile 7776 and no phoneNumber, so the test expects the phoneNumber filter to
    // search mobile too.
    assertThat(find("'personFilter':{'phoneNumber':'7776'}")).containsExactly("find6");
    assertThat(find("'keyword':'find7'")).containsExactly("find7");
  }

  @Test
  void updateMergesPersonGroupsAndAccountAndRefusesUnknownUsers() {
    // gina's group uone is never created, while utwo exists with role TWO.
    putGroup("utwo", "TWO");
    send(PUT, "/users/replace", user("gina", "'firstName':'Gina','lastName':'Green'", "'uone'"));
    await().until(() -> load("gina") != null);
    // Afterwards lastName Green is gone, so the person is replaced as a whole rather than merged
    // by field; groups become [utwo], and the change stamp names the signed-in admin and carries a
    // time.
    send(PUT, "/users", "{'username':'gina','person':{'firstName':'Gigi'},'groups':['utwo'],'account':{}}")
        .expectStatus().isOk().expectBody()
        .jsonPath("$.person.lastName").doesNotExist()
        .jsonPath("$.groups[0]").isEqualTo("utwo")
        .jsonPath("$.change.changedBy").isEqualTo("admin")
        .jsonPath("$.change.changedAt").exists();
    // The account roles follow the new groups, leaving only TWO.
    assertThat(account("gina").getRoles()).containsExactly("TWO");
    await().until(() -> "Gigi".equals(load("gina").getPerson().getFirstName()));
    // This body has no account, yet the empty groups list still clears the roles.
    send(PUT, "/users", "{'username':'gina','person':{},'groups':[]}").expectStatus().isOk();
    assertThat(account("gina").getRoles()).isEmpty();
    refused(send(PUT, "/users", "{'username':'nobody','person':{}}"), "not found: nobody");
  }

  @Test
  void replaceWritesUserAsGiven() {
    send(PUT, "/users/replace", user("hank", "'firstName':'Hank'", "'hone'"));
    await().until(() -> load("hank") != null);
    // Replace writes exactly what is sent: with no groups key, groups become null; an empty person
    // leaves firstName null; and account {} leaves no password.
    send(PUT, "/users/replace", "{'username':'hank','person':{},'account':{}}").expectStatus().isOk();
    await().until(() -> load("hank").getGroups() == null && load("hank").getPerson().getFirstName() == null);
    assertThat(account("hank").getCredentials().getPassword()).isNull();
  }

  @Test
  void deleteRemovesUserAndAccount() {
    send(PUT, "/users/replace", user("ivan", "", ""));
    await().until(() -> find("'username':'ivan'").size() == 1);
    // Delete answers 1 and writes a null-valued accounts record, which account turns into null.
    send(DELETE, "/users/ivan", "").expectBody(Integer.class).isEqualTo(1);
    assertThat(account("ivan")).isNull();
    // load and find catch up only later, so the test waits for both.
    await().until(() -> load("ivan") == null && find("'username':'ivan'").isEmpty());
  }

  @Test
  void syncGroupRecomputesRolesOfItsUsers() {
    // syncone is never put to the group store; jill is also in synctwo, which has role B.
    putGroup("synctwo", "B");
    send(PUT, "/users/replace", user("jack", "", "'syncone'"));
    send(PUT, "/users/replace", user("jill", "", "'syncone','synctwo'"));
    await().until(() -> find("'group':'syncone'").size() == 2);
    // After syncing syncone with [A], jack gets A and jill gets A plus B; the accounts are read
    // right after the response, with no wait.
    send(POST, "/users/sync-group", "{'name':'syncone','roles':['A']}").expectStatus().isOk();
    assertThat(account("jack").getRoles()).containsExactly("A");
    assertThat(account("jill").getRoles()).containsExactlyInAnyOrder("A", "B");
  }

  @Test
  void syncGroupsRewritesRolesOfMatchingUsersFromGroupsTopic() {
    send(PUT, "/users/replace", user("kate", "", "'syncthree'"));
    await().until(() -> find("'username':'kate'").size() == 1);
    // syncthree is created only after kate exists, and the sync picks it up without kate being
    // written again.
    putGroup("syncthree", "C");
    send(POST, "/users/sync-groups", "{'username':'kate'}").expectBody()
        .jsonPath("$[0].credentials.username").isEqualTo("kate").jsonPath("$[0].roles[0]").isEqualTo("C");
    assertThat(account("kate").getRoles()).containsExactly("C");
  }

  @Test
  void refusesRequestsWithoutSignInUser() {
    // Removes the Authorization header that signIn set and expects 401.
    web.mutate().defaultHeaders(h -> h.remove("Authorization")).build()
        .get().uri("/users/carol").exchange().expectStatus().isUnauthorized();
  }

  private WebTestClient.ResponseSpec send(HttpMethod method, String uri, String json) {
    // Every body goes through the quote swap, so its values must not contain single quotes.
    return web.method(method).uri(uri).contentType(MediaType.APPLICATION_JSON).bodyValue(json.replace('\'', '"'))
        .exchange();
  }

  private static void refused(WebTestClient.ResponseSpec response, String message) {
    // Refusals come back as 5xx, with the error text in $.message.
    response.expectStatus().is5xxServerError().expectBody().jsonPath("$.message").isEqualTo(message);
  }

  private static String user(String name, String person, String groups) {
    // person and groups are inner JSON fragments, and every user built here gets the password pw.
    return "{'username':'" + name + "','person':{" + person + "},'groups':[" + groups
        + "],'account':{'credentials':{'password':'pw'}}}";
  }

  private User load(String username) {
    // Gives null when the body is empty, which is how an unknown username answers.
    return web.get().uri("/users/" + username).exchange().expectBody(User.class).returnResult().getResponseBody();
  }

  private List<String> find(String filter) {
    // Keeps only the usernames, in the order of the response.
    return send(POST, "/users/find", "{" + filter + "}").expectBodyList(User.class).returnResult()
        .getResponseBody().stream().map(User::getUsername).collect(Collectors.toList());
  }

  private Account account(String username) {
    // reduce keeps the last accounts record with this key; get throws if the user has no record,
    // and a null value gives null.
    String last = records("accounts").stream().filter(r -> r.key().equals(username)).reduce((a, b) -> b).get().value();
    return last == null ? null : json(last, Account.class);
  }

  private void putGroup(String name, String... roles) {
    groupsRepo.put(new Group(name, List.of(roles))).block();
    // Waits until load sees the group, so later requests can use its roles.
    await().until(() -> groupsRepo.load(name).block() != null);
  }
}
