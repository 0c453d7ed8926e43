package ru.branora.transport.backbone.http.filter;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

import ru.branora.transport.ContextTest;

/**
 * IP-фильтр через MockMvc с удалёнными адресами (документационные и частные диапазоны, соединений с ними нет).
 * В конце список доступа снова пуст, чтобы не влиять на другие контекстные тесты.
 */
class IpFilterTest extends ContextTest {

    ResultActions from(String address) throws Exception {
        return mockMvc.perform(get("/api/filter").with(request -> {
            request.setRemoteAddr(address);
            return request;
        }));
    }

    @Test
    void refusedAddressGets403AndIsListedAsAttempt() throws Exception {
        from("127.0.0.1").andExpect(status().isOk());
        from("10.20.30.40").andExpect(status().isOk());
        from("198.51.100.77").andExpect(status().isForbidden());
        from("127.0.0.1").andExpect(jsonPath("$.attempt", hasItem("198.51.100.77")));

        mockMvc.perform(put("/api/filter/access").param("ip", "198.51.100.77")).andExpect(status().isOk());
        from("198.51.100.77").andExpect(status().isOk());
        // явный список доступа заменяет шаблон адресов
        from("10.20.30.40").andExpect(status().isForbidden());
        mockMvc.perform(delete("/api/filter/access").param("ip", "198.51.100.77")).andExpect(status().isOk());
        from("198.51.100.77").andExpect(status().isForbidden());
        from("10.20.30.40").andExpect(status().isOk());
    }

    @Test
    void rangesAreExpanded() throws Exception {
        mockMvc.perform(put("/api/filter").param("ip", "203.0.113.8-203.0.113.10")).andExpect(status().isOk());
        mockMvc.perform(put("/api/filter").param("ip", "2001:db8:0:0:0:0:0:a-2001:db8:0:0:0:0:0:b")).andExpect(status().isOk());
        // диапазоны через границу октета и группы непрерывны
        mockMvc.perform(put("/api/filter").param("ip", "198.51.100.255-198.51.101.1")).andExpect(status().isOk());
        mockMvc.perform(put("/api/filter").param("ip", "2001:db8:0:0:0:0:1:ffff-2001:db8:0:0:0:0:2:0")).andExpect(status().isOk());
        try {
            from("198.51.101.0").andExpect(status().isOk());
            from("198.51.100.255").andExpect(status().isOk());
            from("2001:db8:0:0:0:0:2:0").andExpect(status().isOk());
            from("2001:db8:0:0:0:0:1:0").andExpect(status().isForbidden());
            from("203.0.113.8").andExpect(status().isOk());
            from("203.0.113.10").andExpect(status().isOk());
            from("203.0.113.11").andExpect(status().isForbidden());
            from("2001:db8:0:0:0:0:0:b").andExpect(status().isOk());
            from("2001:db8:0:0:0:0:0:c").andExpect(status().isForbidden());
            from("0:0:0:0:0:0:0:1").andExpect(status().isOk());
        } finally {
            mockMvc.perform(delete("/api/filter/access").param("ip", "203.0.113.8-203.0.113.10")).andExpect(status().isOk());
            mockMvc.perform(delete("/api/filter/access").param("ip", "2001:db8:0:0:0:0:0:a-2001:db8:0:0:0:0:0:b")).andExpect(status().isOk());
            mockMvc.perform(delete("/api/filter/access").param("ip", "198.51.100.255-198.51.101.1")).andExpect(status().isOk());
            mockMvc.perform(delete("/api/filter/access").param("ip", "2001:db8:0:0:0:0:1:ffff-2001:db8:0:0:0:0:2:0")).andExpect(status().isOk());
        }
        from("127.0.0.1").andExpect(jsonPath("$.access", not(hasItem("203.0.113.9"))));
        from("10.20.30.40").andExpect(status().isOk());
    }
}
