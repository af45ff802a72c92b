/*
 * Makes the PERSON item: it copies the input name and derives the other fields. A missing age gets
 * a random one, a missing role becomes DEVELOPER, and the e-mail is built from the lower-cased
 * name and the supplier's environment.
 */
package dev.ixbelia.example;

import dev.ixbelia.api.data.Context;
import dev.ixbelia.generator.Generator;
import dev.ixbelia.generator.annotation.InputField;
import dev.ixbelia.generator.annotation.ItemMetadata;

import java.util.Random;

@ItemMetadata(name = "PERSON", description = "A person with a name, an age, a role and an e-mail address")
public class PersonGenerator extends Generator {

    public enum Role { DEVELOPER, TESTER, MANAGER }

    public static class Input {
        @InputField(description = "First name", required = true)
        public String name;
        @InputField(description = "Age in years", nullDescription = "A random age from 20 to 60")
        public Integer age;
        public Role role;
    }

    public static class Person {
        public String name;
        public Integer age;
        public Role role;
        public String email;
    }

    public Person generate(Input input, Context context) {
        Person person = new Person();
        person.name = input.name;
        // nextInt(41) returns 0 to 40, so the age falls between 20 and 60 inclusive, as
        // nullDescription promises; a draw of 17 gives 37.
        person.age = input.age != null ? input.age : 20 + new Random().nextInt(41);
        person.role = input.role != null ? input.role : Role.DEVELOPER;
        person.email = input.name.toLowerCase() + "@" + getEnvironment() + ".example.com";
        return person;
    }
}
