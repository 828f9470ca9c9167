package de.garvovio.banking.database.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.garvovio.banking.database.TestDatabase;
import de.garvovio.banking.database.api.DatabaseConnection;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The users of tenants, as the user list, the bank access forms and the tenant synchronisation take them, and
 * which tenants and users an administrator or a tenant administrator may see and manage.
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

	@Test
	void tenantAdministratorManagesOnlyTheTenantsHeIsGivenAndNoAdministrators() throws Exception {
		TestDatabase.start();
		Tenant east = new Tenant();
		east.setName("east");
		east.save();
		Tenant west = new Tenant();
		west.setName("west");
		west.save();
		User root = user("root", true, east);
		User eastUser = user("e", false, east);
		User westUser = user("w", false, west);
		User manager = user("manager", false, east);
		manager.setManagedTenants(List.of(west));
		manager.save();
		manager = User.getUser("manager");

		assertEquals(List.of("east", "west"), manager.getVisibleTenantsSorted().stream().map(Tenant::getName).toList());
		assertEquals(List.of("west"), manager.getManageableTenants().stream().map(Tenant::getName).toList());
		assertEquals(2, User.getUser("root").getManageableTenants().size());
		assertEquals(List.of(manager.getId()), User.getAllTenantAdmins(west).stream().map(User::getId).toList());

		// The tenant pages: his own tenant he sees but doesn't manage.
		assertEquals(east.getId(), Tenant.findById(east.getId(), manager, false).getId());
		assertNull(Tenant.findById(east.getId(), manager, true));
		assertEquals(west.getId(), Tenant.findById(west.getId(), manager, true).getId());

		// The user pages (edit, delete, reset) find a user among the operator's manageable tenants.
		List<Tenant> managed = manager.getManageableTenants();
		assertEquals(westUser.getId(), User.getByIdForTenants(westUser.getId(), managed, manager.isAdmin()).getId());
		assertNull(User.getByIdForTenants(eastUser.getId(), managed, manager.isAdmin()));
		User rootInWest = user("root2", true, west);
		assertNull(User.getByIdForTenants(rootInWest.getId(), managed, manager.isAdmin()));
		root = User.getUser("root");
		assertEquals(rootInWest.getId(), User.getByIdForTenants(rootInWest.getId(), root.getManageableTenants(), root.isAdmin()).getId());
		assertNull(User.getByIdForTenants(root.getId(), managed, true));
	}
}
