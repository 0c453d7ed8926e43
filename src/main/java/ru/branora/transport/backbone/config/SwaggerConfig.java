package ru.branora.transport.backbone.config;

import java.time.Year;
import java.util.Collections;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.branora.transport.backbone.info.BuildInfo;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Contact;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Configuration
@EnableSwagger2
public class SwaggerConfig {
    @Bean
    public Docket api() {
        final ApiInfo apiInfo = new ApiInfo(
                "UTM API",
                "",
                BuildInfo.getVersion(),
                "",
                new Contact("Регуляторная служба",
                        "https://regulator.example",
                        "support@regulator.example"
                ),
                "© Регуляторная служба, " + Year.now().getValue(),
                "", Collections.emptyList());

        return new Docket(DocumentationType.SWAGGER_2)
                .select()
                .apis(RequestHandlerSelectors.basePackage("ru.branora"))
                .paths(PathSelectors.any())
                .build()
                .apiInfo(apiInfo);
    }

    private static ApiInfo createApiInfo() {
        return new ApiInfo(
                "UTM API",
                "",
                BuildInfo.getVersion(),
                "",
                new Contact("Регуляторная служба",
                        "https://regulator.example",
                        "support@regulator.example"
                ),
                "© Регуляторная служба, " + Year.now().getValue(),
                "", Collections.emptyList());
    }
}
