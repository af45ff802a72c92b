/*
 * Makes the TEAM item from PERSON items of the people supplier. It makes one request for the lead,
 * with the role forced to MANAGER, and one batch request for two members. It then turns each
 * result into a display string.
 */
package dev.ixbelia.example;

import dev.ixbelia.example.PersonGenerator.Person;
import dev.ixbelia.generator.Orchestrator;
import dev.ixbelia.generator.annotation.InputField;
import dev.ixbelia.generator.annotation.ItemMetadata;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@ItemMetadata(name = "TEAM", description = "A team lead with two members, all made by PERSON")
public class TeamOrchestrator extends Orchestrator {

    public static class Input {
        @InputField(description = "First name of the team lead", required = true)
        public String lead;
    }

    public static class Team {
        public String lead;
        public String members;
    }

    public Team generate(Input input) {
        Person lead = request("people", "PERSON", Person.class, Map.of("name", input.lead, "role", "MANAGER"));
        // Each map in the list is the input for one member. The first member has no role, so
        // PersonGenerator gives it DEVELOPER. The second has no age, so it gets a random age from
        // 20 to 60.
        List<Person> members = requestMany("people", "PERSON", Person.class,
                List.of(Map.of("name", "Ada", "age", 36), Map.of("name", "Linus", "role", "TESTER")));
        Team team = new Team();
        team.lead = lead.name + " <" + lead.email + ">";
        // Each member is shown as name (role, age), and the members are joined with ", ". For
        // example: "Linus (TESTER, 42)".
        team.members = members.stream().map(member -> member.name + " (" + member.role + ", " + member.age + ")")
                .collect(Collectors.joining(", "));
        return team;
    }
}
