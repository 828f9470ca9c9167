package de.garvovio.banking.database.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.garvovio.banking.database.TestDatabase;
import de.garvovio.banking.database.api.DatabaseConnection;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The users of tenants, as the user list, the bank access forms and the tenant synchronisation take them.
 */
class UserQueryTest {

	@AfterEach
	void close() {
		DatabaseConnection.shutdown();
	}

	private static User user(String name, boolean admin, Tenant... tenants) {
		User user = new User();
		user.setName(name);
		user.setAdmin(admin);
		user.setTenants(List.of(tenants));
		user.save();
		return user;
	}

	@Test
	void usersOfTenantsComeOnceWithTheirIdAndAdministratorsOnlyWhenAsked() throws Exception {
		TestDatabase.start();
		Tenant east = new Tenant();
		east.setName("east");
		east.save();
		Tenant west = new Tenant();
		west.setName("west");
		west.save();
		Tenant other = new Tenant();
		other.setName("other");
		other.save();
		user("both", false, east, west);
		user("boss", true, east);
		user("gone", false, west).delete(false);
		user("stranger", true, other);

		List<User> withAdmins = User.getAllForTenants(List.of(east, west), true);
		assertEquals(List.of("boss", "both"), withAdmins.stream().map(User::getName).toList());
		assertEquals(List.of("both"), User.getAllForTenants(List.of(east, west), false).stream().map(User::getName).toList());
		assertEquals(List.of(), User.getAllForTenants(List.of(), true));

		// The rows come with their ids, so a change to them is saved (e.g. the synchronisation deleting a user).
		withAdmins.get(1).delete(false);
		assertNull(User.getUser("both"));
	}
}
